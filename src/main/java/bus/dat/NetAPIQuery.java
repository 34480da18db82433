/*
 * Wraps HTTP calls to a JSON web API. Each instance targets a group URL under a host taken from
 * the bus.api.host system property. GET, form POST and file upload all parse the response body as
 * a JSON object. An API key is added as the APISE query parameter; it belongs to the instance and
 * defaults to the static key at construction. Any exception is printed and gives a null result
 * instead of being thrown.
 */
package bus.dat;

import android.util.Log;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Web接口访问封装
 */
public class NetAPIQuery {
	/**
	 * 接口主机地址
	 */
	static String APIHost=System.getProperty("bus.api.host", "http://api.example/");
	/**
	 * Global key, read only by the one-argument constructor, so setPubAPISE affects only instances
	 * created afterwards.
	 */
	static String APISE=null;
	String mAPIGroup=null;
	String mAPISE=null;
	HttpTransferListener mListener=null;
	/**
	 * 初始化
	 * @param api 接口分组
	 * @param apise 自定义接口秘钥
	 */
	public NetAPIQuery(String api,String apise) {
		mAPIGroup=APIHost+api+"/";
		mAPISE=apise;
	}
	

	/**
	 * 初始化
	 */
	public NetAPIQuery(String api) {		
		this(api,APISE);
	}
	
	/**
	 * 设置接口秘钥
	 * @param apise
	 */
	public void setAPISE(String apise) {
		mAPISE=apise;
	}
	
	/**
	 * 设置全局接口秘钥
	 * @param apise
	 */
	public static void setPubAPISE(String apise) {
		APISE=apise;
	}
	
	/**
	 * Switches to another group under the same host and keeps this instance's key.
	 */
	public void changeGroup(String group){
		mAPIGroup=APIHost+group+"/";
	}
	
	/**
	 * Get获取服务器数据
	 * @param api 接口地址
	 * @return 返回解析后的JSON对象
	 * @throws UnsupportedEncodingException
	 */
	public JSONObject get(String api) throws UnsupportedEncodingException{
		return this.get(api,null);
	}
	
	/**
	 * Get获取服务器数据
	 * @param api 接口地址
	 * @param args 命令参数
	 * @return 返回解析后的JSON对象
	 * @throws UnsupportedEncodingException
	 */
	public JSONObject get(String api,Map<String, Object> args) throws UnsupportedEncodingException{
		JSONObject result=null;
		String url=mAPIGroup+api;
		// The query string is built only when there are args or a key; the first pair follows "?"
		// and later pairs follow "&". For key k and args {id:5} the URL ends "?APISE=k&id=5".
		// Values are UTF-8 encoded, but keys and the API key are not, and each value must be
		// non-null.
		if((args!=null && !args.isEmpty()) || mAPISE!=null){
			url+="?";
			int i=0;
			if(mAPISE!=null){
				url+="APISE="+mAPISE;
				i=1;
			}
			if(args!=null){
				for(String ks:args.keySet()){
					if(i>0)
						url+="&";					
					url+=ks+"="+URLEncoder.encode(args.get(ks).toString(), "utf-8");
					i++;
				}
			}
		}
		HttpGet httpGet=new HttpGet(url);
		try {
			HttpClient httpClient=new DefaultHttpClient();
			HttpResponse httpResp=httpClient.execute(httpGet);
			// 日志中隐藏接口秘钥
			Log.d("NetApiURL",mAPISE!=null?url.replace("APISE="+mAPISE,"APISE=***"):url);
			String str=EntityUtils.toString(httpResp.getEntity());
			JSONTokener token=new JSONTokener(str);
			// A body that is a JSON array or another value fails this cast; the exception is
			// caught and null is returned.
			result=(JSONObject) token.nextValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Post提交请求数据
	 * @param api 接口名称
	 * @param args 请求参数
	 * @return 返回解析后的JSON对象
	 */
	public JSONObject post(String api,Map<String, Object> args){
		JSONObject result=null;
		String url=mAPIGroup+api;
		if(mAPISE!=null)
			url+="?APISE="+mAPISE;
		// Only the key goes in the URL; with no args no request is made and null is returned.
		if(args!=null && !args.isEmpty()){
			List<NameValuePair> parms=new ArrayList<NameValuePair>(args.size());
			for(String ks:args.keySet())
				parms.add(new BasicNameValuePair(ks,args.get(ks).toString()));
			try {
				// Each arg value becomes a UTF-8 url-encoded form field in the POST body.
				HttpEntity httpEntity=new UrlEncodedFormEntity(parms,"utf-8");
				HttpPost httpPost=new HttpPost(url);
				httpPost.setEntity(httpEntity);
				HttpClient httpClient=new DefaultHttpClient();
				HttpResponse httpResp=httpClient.execute(httpPost);
				String str=EntityUtils.toString(httpResp.getEntity());
				JSONTokener token=new JSONTokener(str);
				result=(JSONObject) token.nextValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}	
	
	/**
	 * Http传输监听类
	 */
	public interface HttpTransferListener{
		/**
		 * Receives the running total of bytes written so far, not the size of the last chunk.
		 */
		public void transferred(long length);
	}
	
	/**
	 * 设置上传进度监听
	 * @param listener
	 */
	public void setUploadTransferListener(HttpTransferListener listener){
		mListener=listener;
	}

	/**
	 * 上传文件
	 * @param api 接口名称
	 * @param args 请求参数
	 * @param fileName 上传文件路径
	 * @return 返回解析后的JSON对象
	 * @throws UnsupportedEncodingException 
	 */
	public JSONObject upload(String api,Map<String, Object> args,String fileName) throws UnsupportedEncodingException{
		JSONObject result=null;
		String url=mAPIGroup+api;
		// Same query string rules as get: the key first, then encoded arg values.
		if((args!=null && !args.isEmpty()) || mAPISE!=null){
			url+="?";
			int i=0;
			if(mAPISE!=null){
				url+="APISE="+mAPISE;
				i=1;
			}
			if(args!=null){
				for(String ks:args.keySet()){
					if(i>0)
						url+="&";					
					url+=ks+"="+URLEncoder.encode(args.get(ks).toString(), "utf-8");
					i++;
				}
			}
		}		
		try {
			HttpEntity httpEntity=null;
			// The listener is read when upload is called; setting it later does not affect a
			// request already running.
			if(mListener!=null)
				httpEntity=new FileEntity(new File(fileName),"application/octet-stream"){
					@Override
					public void writeTo(OutputStream outstream)
							throws IOException {
						// Counting happens as the file is streamed into the request body.
						super.writeTo(new CountingOutputStream(outstream,mListener));
					}
				};
			else
				httpEntity=new FileEntity(new File(fileName),"application/octet-stream");
			HttpPost httpPost=new HttpPost(url);
			httpPost.setEntity(httpEntity);
			HttpClient httpClient=new DefaultHttpClient();
			HttpResponse httpResp=httpClient.execute(httpPost);
			String str=EntityUtils.toString(httpResp.getEntity());
			JSONTokener token=new JSONTokener(str);
			result=(JSONObject) token.nextValue();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Passes every write through to the wrapped stream and reports the running byte count to the
	 * listener after each one.
	 */
	private class CountingOutputStream extends FilterOutputStream {
		HttpTransferListener listener=null;
		OutputStream outputStream=null;
		/**
		 * Running total for one upload, because each request body gets a fresh stream.
		 */
		long transferred=0;
		public CountingOutputStream(final OutputStream out,final HttpTransferListener listener) {
			super(out);
			this.outputStream=out;
			this.listener=listener;
		}
		public void write(byte[] buffer) throws IOException {
			outputStream.write(buffer);
			transferred+=buffer.length;
			listener.transferred(transferred);
		}
		public void write(byte[] buffer,int offset,int length) throws IOException {
			// Writes straight to the wrapped stream instead of calling super, whose per-byte loop
			// would call write(int) and count each byte twice.
			outputStream.write(buffer,offset,length);
			transferred+=length;
			listener.transferred(transferred);
		}
		public void write(int oneByte) throws IOException {
			// The single-byte path goes through FilterOutputStream, which forwards the byte to the
			// wrapped stream once.
			super.write(oneByte);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
