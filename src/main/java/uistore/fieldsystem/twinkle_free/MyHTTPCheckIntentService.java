/*
 * Sends one GET to the banner server with the package name and device language. It broadcasts the
 * package's STATUS_CODE action only when a status from 1 to 399 comes back. Any exception during
 * the request counts as failure, and then nothing is sent.
 */
package uistore.fieldsystem.twinkle_free;

import android.app.IntentService;
import android.content.Intent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyHTTPCheckIntentService extends IntentService {

		  public MyHTTPCheckIntentService(String name) {
		    super(name);
		  }
		  public MyHTTPCheckIntentService() {
		    super("MyHTTPCheckIntentService");
		  }
		  @Override
		  protected void onHandleIntent(Intent intent) {
			  String lang = getResources().getConfiguration().locale.getLanguage();
			  String urlStr = "http://banner.shop.example/index.php?packagename="+getPackageName()+"&lang="+lang;
			  // HttpClient を作成
			  HttpClient httpClient = new DefaultHttpClient();

			  // アクセス方法の指定 (今回は GET リクエスト)
			  HttpGet request = new HttpGet(urlStr);

			  //アクセスエラー対策
		      int statuscode = 0;
			  try{
			      // HTTP リクエストを実行し、レスポンスを取得
			      HttpResponse response = httpClient.execute(request);
			      statuscode = response.getStatusLine().getStatusCode();
			  }catch(Exception e){
				  statuscode = 0;
			  }
			  // The connection manager is shut down whether or not the request succeeded.
			  httpClient.getConnectionManager().shutdown();
			  // A status of 0 marks a failed request, because the catch block resets it to 0.
			  if(statuscode!=0 && statuscode < 400){
				  Intent CR = new Intent(getPackageName()+".STATUS_CODE");
				  sendBroadcast(CR);
			  }
			  return;
	  }
		}
