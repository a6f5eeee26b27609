/*
 * Holds one recorded WebView request: its URL, GET or POST, and the POST body.
 */
package net.mellato.app;

public class Web_History {
	/**
	 * Method codes; a new entry's method starts at 0, which is GET.
	 */
	public static final int Method_GET = 0;
	public static final int Method_POST = 1;
	
	private String Key_Url;
	private int Key_Method;
	private String Key_Content;

	//E: Url
	public void setUrl(String url){
		this.Key_Url = url;
	}
	public String getUrl(){
		return this.Key_Url;
	}
	//E: Method
	public void setMethod(int method){
		this.Key_Method = method;
	}
	public int getMethod(){
		return this.Key_Method;
	}
	//E: Post
	public void setContent(String content){
		this.Key_Content = content;
	}
	public String getContent(){
		return this.Key_Content;
	}
}
