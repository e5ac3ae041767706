/*
 * Decodes a fixed 68-byte registration result into a domain string and an int result. parse reads
 * the first 64 bytes as the domain and the last 4 as res, and the getters and setters only hold
 * the two values.
 */
package com.lansato.bleadmin.struct;

import com.lansato.bleadmin.util.NumberByteUtil;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

//注册结果
public class Struct_reg_state implements Serializable{

    public static final int TYPE_REGISTER_FAIL						=0;//注册失败
    public static final int TYPE_REGISTER_OK						=1;//注册成功
    public static final int TYPE_REGISTER_CANEL						=2;//取消注册
    public static final int TYPE_REGISTER_BUSY 						=3;//注册繁忙
	/* 
	 *  struct struct_reg_state{  // 64+4
			char domain[64];
			int res;
		};
	 */
	 
	/**
	 * 解析包数据
	 * @param datas 数据内容
	 * @return 返回对象,失败返回null
	 */

	public static Struct_reg_state parse(byte[] datas){
		// Any length other than exactly 64 + 4 returns null before anything is read.
		if(datas.length != 64 + 4)
			return null;
		
		Struct_reg_state stuct = new Struct_reg_state();
		try {
			byte[] domain = new byte[64];
			byte[] res = new byte[4];
			ByteArrayInputStream inputStream = new ByteArrayInputStream(datas);
			inputStream.read(domain);
			inputStream.read(res);
			// trim() drops the zero bytes that pad a short domain, so "abc" followed by 61 zero
			// bytes becomes "abc".
			stuct.setDomain(new String(domain,"utf-8").trim());
			stuct.setRes(NumberByteUtil.bs2int(res));
		} catch (Exception e) {
			e.printStackTrace();
			// A decoding exception also gives null, the same failure value as a wrong length.
			stuct = null;
		}
		return stuct;
	}
	
	private String domain;
	private int res;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getRes() {
		return res;
	}

	public void setRes(int res) {
		this.res = res;
	}

}
