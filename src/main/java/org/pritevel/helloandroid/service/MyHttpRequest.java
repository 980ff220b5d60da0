/*
 * Models one request to the web server and, once answered, holds its decoded response. Callers set
 * the type, group and method in the constructor. They then set module, page, action and extra
 * query text, plus optional POST pairs, from which getUri or getUri2 builds the address. setEntity
 * turns the reply into a Bitmap or a JSONObject depending on the group, records which one in
 * pDataType, and releases the entity. Readers then check getDataType and getError before calling
 * getJson or getBitmap.
 */
package org.pritevel.helloandroid.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHttpRequest
{
	private final String SITE_URL="http://www.site-one.example/index.ajax.php?";
	private final String SITE_URL2="http://www.site-one.example/image.php?";
		
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	public final static int DATATYPE_JSON = 1;
	public final static int DATATYPE_BITMAP = 2;
	
	/**
	 * Stays DATATYPE_JSON until setEntity picks the decoding for the reply.
	 */
	private int pDataType = DATATYPE_JSON;
	
	private int pId=0;
	private int pGroup=0;
	private int pType=0;
	private int pMethod=METHOD_GET;
	private String pModule="";
	private String pPage="";
	private String pAction="";
	private String pExtra="";
	
	/**
	 * Set only through SetError; nothing in this class clears it again.
	 */
	private boolean pError=false;
	private String pErrorMsg=null;
	
	List<NameValuePair> pGetList=null;
	List<NameValuePair> pPostList=null;
	
	private Bundle pParamters=null;
	
	// Response values
	JSONObject pJson=null;
	Bitmap pBitmap=null;
	
	public MyHttpRequest(int type, int group)
	{
		pType = type;
		pGroup = group;
		
	}
	public MyHttpRequest(int type, int group, int method)
	{
		pType = type;
		pGroup = group;
		pMethod = method;
		
	}
	public void SetError(String message)
	{
		pError = true;
		pErrorMsg = message;
	}
	public boolean getError()
	{
		return pError;
	}
	public String getErrorMessage()
	{
		return pErrorMsg;
	}
	public int getDataType()
	{
		return pDataType;
	}
	/**
	 * Reads the stream line by line and appends "\n" after each line, so the result always ends
	 * with a newline, even when the body did not. An empty stream gives "".
	 */
	public String entity2string(InputStream instr) throws IOException
	{
		StringBuilder aSb = new StringBuilder();
		BufferedReader aBr = null;
		aBr = new BufferedReader(new InputStreamReader(instr)); 
		String aLine=null;
		while (true)
		{
			aLine = aBr.readLine();
			if (aLine==null)
				break;
			aSb.append(aLine);
			aSb.append("\n");
		}
		return aSb.toString();
	}
	
	/**
	 * The image address uses pModule as the id value, so for image requests the module argument of
	 * setCallParameters carries that id.
	 */
	public String getUri2()
	{
		return SITE_URL2+"id="+this.pModule;
	}
	
	/**
	 * Example: module "email", page "get_inbox", empty action, extra "d1=0" gives
	 * "m=email&p=get_inbox&d1=0" after SITE_URL. Values are joined as given with no encoding, and
	 * an empty action or extra is left out entirely.
	 */
	public String getUri()
	{
		String uri="m="+pModule+"&p="+pPage;
		if (pAction.length()>0)
			uri +="&a="+pAction;
		if (pExtra.length()>0)
			uri +="&"+pExtra;
		
		return SITE_URL+uri;
	}
	
	public void setCallParameters(String module, String page)
	{
		this.pModule = module;
		this.pPage   = page;
	}
	public void setAction(String value)
	{
		this.pAction = value;
	}
	public void setExtra(String value)
	{
		this.pExtra = value;
	}
	public int getMethod()
	{
		return this.pMethod;
	}
	public int getType()
	{
		return this.pType;
	}
	public int getGroup()
	{
		return this.pGroup;
	}
	
	public void setId(int value)
	{
		this.pId = value;
	}
	public int getId()
	{
		return this.pId;
	}
	/**
	 * Created on first use, and the same Bundle is returned on every later call.
	 */
	public Bundle getParameters()
	{
		if (pParamters==null)
			pParamters = new Bundle();
			
		return pParamters;
	}
	
	/**
	 * The group alone picks the decoding: WalkingService.REQGRP_WARESOURCES is read as an image
	 * and every other group as JSON. consumeContent runs afterwards to release the entity, and an
	 * IOException there is only logged.
	 */
	public void setEntity(HttpEntity ent)
	{
		switch (this.getGroup())
		{
		case WalkingService.REQGRP_WARESOURCES:
			pDataType = DATATYPE_BITMAP;
			pBitmap = getResponseImage(ent);
			break;
		default:
			pDataType = DATATYPE_JSON;
			pJson = getResponseJSON(ent);
			break;
		}
		try {
			ent.consumeContent();
		} catch (IOException e) {
			android.util.Log.d("walking","Ex:"+e.getMessage());
		}
	}

	/**
	 * The list is created on the first pair, so getPostEntity returns null when no pair was ever
	 * added.
	 */
	public void putPostNameValue(String name,String value)
	{
		if (pPostList == null)
			pPostList = new ArrayList<NameValuePair>();
		
		pPostList.add( new BasicNameValuePair(name,value));
	}
	public List<NameValuePair> getPostEntity()
	{
		return pPostList;
	}
	
	// Response interface
	public Bitmap getBitmap()
	{
		return pBitmap;
	}
	/**
	 * Returns null when the content stream is null, when decoding fails, or when an
	 * IllegalStateException or IOException is thrown; those exceptions are swallowed.
	 */
	private Bitmap getResponseImage(HttpEntity resEntity)
	{
		Bitmap bit=null;
		try {
			InputStream istr = resEntity.getContent();
			if (istr != null)
			{
				bit = BitmapFactory.decodeStream(istr);				
				if (bit==null)
				{
		    		istr.reset();
				    android.util.Log.d("walking", "getResponseImage received invalid image.");
				}
	    	}
		}
		catch (IllegalStateException e) { }
	    catch (IOException e) { }
	    return bit;
	}
	
	public JSONObject getJson()
	{
		return pJson;
	}
	/**
	 * Returns null for a null entity, a read failure or text that is not a JSON object. The whole
	 * body is logged together with group and type.
	 */
	private JSONObject getResponseJSON(HttpEntity resEntity)
	{
		JSONObject json=null;
		try {
			if (resEntity != null)
			{
				String respo=null;
				respo = entity2string(resEntity.getContent());
				android.util.Log.d("walking", "getResponseJSON "+this.getGroup()+"/"+this.getType()+"/"+respo);
				json = new JSONObject(respo);
			}
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}  
		
		return json;
	}
}
