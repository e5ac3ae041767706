package com.lansato.bleadmin.struct;

import com.lansato.bleadmin.util.NumberByteUtil;

import java.io.ByteArrayOutputStream;

public class Struct_wrt_sub_pub_event_info {
	 
	private String presentity;
	private String eventname;
	private String type;
	private String subtype;
    private int expires;//订阅有效时长
    private int contentsize;// 内容存放空间大小(包含尾\0)
    private String content;
    
    
	/**
	 * Layout: presentity, eventname, type and subtype in 64 bytes each, then a 4-byte expires, a
	 * 4-byte contentsize, then contentsize bytes of content. The total is 264 + contentsize, e.g.
	 * 275 for contentsize 11.
	 */
	public byte[] toBytes(){
	// presentity、eventname、type、subtype各64字节，然后是expires、contentsize和内容
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	try {
		
		byte[] temppresentity = new byte [64];
		byte[] tempeventname = new byte[64];
		byte[] temptype = new byte[64];
		byte[] tempsubtype = new byte[64];
		byte[] tempcontent = new byte[contentsize];
		byte[] i_expires = NumberByteUtil.int2bs(expires);
		byte[] i_contentsize = NumberByteUtil.int2bs(contentsize);
		
	    
		// A null string leaves its field all zero. Text is encoded with the platform default
		// charset.
		if (presentity != null) {
			byte[] presentityBytes = presentity.getBytes();
			// A string longer than its 64-byte field makes arraycopy throw. The catch then returns
			// an empty array, since nothing has been written yet.
			System.arraycopy(presentityBytes, 0, temppresentity, 0, presentityBytes.length);
		}
		
		if (eventname != null)
		{
			byte[] eventnameBytes = eventname.getBytes();
			System.arraycopy(eventnameBytes, 0, tempeventname, 0, eventnameBytes.length);
		}
		
		if (type != null)
		{
			byte[] typeBytes = type.getBytes();
			System.arraycopy(typeBytes, 0, temptype, 0, typeBytes.length);
		}
		
		if (subtype != null)
		{
			byte[] subtypeBytes = subtype.getBytes();
			System.arraycopy(subtypeBytes, 0, tempsubtype, 0, subtypeBytes.length);
		}	
		
	    if (content != null)
	    {
	    	byte[] contentBytes = content.getBytes();
	    	System.arraycopy(contentBytes, 0 , tempcontent, 0, contentBytes.length);
	    }
	

		outputStream.write(temppresentity);
		outputStream.write(tempeventname);		
		outputStream.write(temptype);
		outputStream.write(tempsubtype);
		outputStream.write(i_expires);
		outputStream.write(i_contentsize);
		outputStream.write(tempcontent);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outputStream.toByteArray();
	}
	
	
	/**
	 * @return the presentity
	 */
	public String getPresentity() {
		return presentity;
	}
	/**
	 * @param presentity the presentity to set
	 */
	public void setPresentity(String presentity) {
		this.presentity = presentity;
	}
	/**
	 * @return the eventname
	 */
	public String getEventname() {
		return eventname;
	}
	/**
	 * @param eventname the eventname to set
	 */
	public void setEventname(String eventname) {
		this.eventname = eventname;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the subtype
	 */
	public String getSubtype() {
		return subtype;
	}
	/**
	 * @param subtype the subtype to set
	 */
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	/**
	 * @return the expires
	 */
	public int getExpires() {
		return expires;
	}
	/**
	 * @param expires the expires to set
	 */
	public void setExpires(int expires) {
		this.expires = expires;
	}
	/**
	 * @return the contentsize
	 */
	public int getContentsize() {
		return contentsize;
	}
	/**
	 * @param contentsize the contentsize to set
	 */
	public void setContentsize(int contentsize) {
		// One byte is added for the trailing \0 that setContent appends, so setContentsize(3) for
		// "abc" gives 4 bytes holding "abc\0".
		this.contentsize = contentsize + 1;
	}
	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content the content to set
	 */
	public void setContent(String content) {
		this.content = content + "\0";
	}

}
