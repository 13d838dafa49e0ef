package com.welledor.avertinoo.classes;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * HTTP request whose XML answer is handed back, tag by tag, on the main thread.
 */
public abstract class XmlRequest
{
	private String userAgent;											// User-Agent header
	private String url;													// Address without query
	private ArrayList<NameValuePair> paramsGet = new ArrayList<NameValuePair>();	// Query parameters
	private ArrayList<NameValuePair> paramsPost = new ArrayList<NameValuePair>();	// Form body parameters
	
	/**
	 * Called on the main thread with each element's texts under its tag name, in order.
	 * @param data
	 */
	public abstract void onSucces(HashMap<String, ArrayList<String>> data);
	
	/**
	 * Called on the main thread after a network, HTTP or parse failure.
	 */
	public abstract void onError();
	
	/**
	 * Sets the User-Agent header.
	 * @param userAgent
	 * @return this request
	 */
	public final XmlRequest setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
		return this;
	}
	
	/**
	 * Sets the address, without query.
	 * @param url
	 * @return this request
	 */
	public final XmlRequest setUrl(String url)
	{
		this.url = url;
		return this;
	}
	
	/**
	 * Adds a query parameter.
	 * @param param
	 * @return this request
	 */
	public final XmlRequest addParamGet(BasicNameValuePair param)
	{
		this.paramsGet.add(param);
		return this;
	}
	
	/**
	 * Adds a form body parameter, which makes the request a POST.
	 * @param param
	 * @return this request
	 */
	public final XmlRequest addParamPost(BasicNameValuePair param)
	{
		this.paramsPost.add(param);
		return this;
	}
	
	/**
	 * Sends the request off the main thread, then calls onSucces or onError on the main thread.
	 */
	public final void sendRequest()
	{
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread()
		{
			@Override
			public void run()
			{
				HashMap<String, ArrayList<String>> data = null;
				try
				{
					data = XmlRequest.this.fetch();
				}
				catch (Exception exception)
				{
					exception.printStackTrace();
				}
				final HashMap<String, ArrayList<String>> result = data;
				handler.post(new Runnable()
				{
					public void run()
					{
						if (result == null)
						{
							XmlRequest.this.onError();
						}
						else
						{
							XmlRequest.this.onSucces(result);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Sends the request and parses its answer (the leaf elements only).
	 * @return texts by tag name
	 * @throws Exception
	 */
	private HashMap<String, ArrayList<String>> fetch() throws Exception
	{
		String address = this.url + "?" + URLEncodedUtils.format(this.paramsGet, "UTF-8");
		HttpRequestBase request = new HttpGet(address);
		if (!this.paramsPost.isEmpty())
		{
			HttpPost post = new HttpPost(address);
			post.setEntity(new UrlEncodedFormEntity(this.paramsPost, "UTF-8"));
			request = post;
		}
		request.setHeader("User-Agent", this.userAgent);
		HttpResponse response = new DefaultHttpClient().execute(request);
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
		{
			throw new IOException(response.getStatusLine().toString());
		}
		
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(body));
		HashMap<String, ArrayList<String>> data = new HashMap<String, ArrayList<String>>();
		String text = "";
		boolean leaf = false;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if (event == XmlPullParser.START_TAG)
			{
				text = "";
				leaf = true;
			}
			else if (event == XmlPullParser.TEXT)
			{
				text += parser.getText();
			}
			else if (event == XmlPullParser.END_TAG)
			{
				// Only an element with no child keeps its text; the enclosing answer is skipped.
				if (leaf)
				{
					if (!data.containsKey(parser.getName()))
					{
						data.put(parser.getName(), new ArrayList<String>());
					}
					data.get(parser.getName()).add(text);
				}
				leaf = false;
			}
		}
		return data;
	}
}
