/*
 * Holds integer codes in separate ranges: 10001–10010 for screens that are called, 15001 for
 * sending a category list update, and 20001–20004 for push on, off, success and failure messages.
 */
package com.welrilia.common;

public class RequestCode {
	public static final int CODE_CALLED_MEMBER_JOIN = 10001;
	public static final int CODE_CALLED_EMOTICON = 10002;
	public static final int CODE_CALLED_PHOTO_SEL = 10003;
	public static final int CODE_CALLED_PICK_FROM_ALBUM = 10004;
	public static final int CODE_CALLED_PICK_FROM_CAMERA = 10005;
	public static final int CODE_CALLED_PHOTO_CROP = 10006;
	public static final int CODE_CALLED_JOB_OPT_POP = 10007;
	public static final int CODE_CALLED_JOB_DAYS_PICK = 10008;
	public static final int CODE_CALLED_CATEGORY_DETAIL_SHOW = 10009;
	public static final int CODE_CALLED_DAYS_SELECT = 10010;
	
	public static final int CODE_SEND_CATEGORY_LIST_UPDATE = 15001;
	
	/**
	 * Push message codes start their own 20000 range, so none can equal a call code above.
	 */
	public static final int MSG_PUSH_ON = 20001;
	public static final int MSG_PUSH_OFF = 20002;
	public static final int MSG_PUSH_SUCC = 20003;
	public static final int MSG_PUSH_UNSUCC = 20004;	
}
