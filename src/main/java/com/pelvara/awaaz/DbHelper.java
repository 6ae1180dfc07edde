/*
 * Keeps a contact status per phone number in one private SharedPreferences file, with the number
 * as key and the status's enum ordinal as value. Every instance shares one editor. Its writes
 * reach storage only when close() applies them or deleteAll commits them. Lookups always read the
 * stored file.
 */
package com.pelvara.awaaz;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

public class DbHelper 
{
	/**
	 * Static, so every instance after the first reuses the file opened with the first context
	 * passed in.
	 */
	private static SharedPreferences sharedPreferences;
	private static SharedPreferences.Editor sharedPreferencesEditor;
	
	private static final String SHAREDPREFERENCES_NAME = "ZP_CONTACTS_SP";

	public DbHelper(Context context) 
	{
		if (sharedPreferences == null)
		{
			sharedPreferences = context.getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
		}
		
		if (sharedPreferencesEditor == null)
		{
			sharedPreferencesEditor = sharedPreferences.edit();
		}
	}
	
	public void insertNumber(String phoneNumber, Utils.ContactsStatus status)
	{
		sharedPreferencesEditor.putInt(phoneNumber, status.ordinal());
	}
	
	public void removeNumber(String phoneNumber) 
	{
		sharedPreferencesEditor.remove(phoneNumber);
	}

	public boolean checkNumber(String phoneNumber, Utils.ContactsStatus status) 
	{
		boolean found = false;
		
		// A number that is not stored yields -1, which matches no ordinal, so it reads as not
		// found.
		int val = sharedPreferences.getInt(phoneNumber, -1);
		
		if (val == status.ordinal())
		{
			found = true;
		}
		
		return found;
	}

	public void deleteAll(Utils.ContactsStatus status) 
	{
		for (String phoneNumber : getAll(status))
		{
			sharedPreferencesEditor.remove(phoneNumber);
		}
		sharedPreferencesEditor.commit();
	}
	
	public ArrayList<String> getAll(Utils.ContactsStatus status) 
	{
		ArrayList<String> ids = new ArrayList<String>();
		
		Map<String,?> allEntries = sharedPreferences.getAll();
		
	    for(Map.Entry<String,?> entry : allEntries.entrySet()) 
	    {
	    	if (Integer.parseInt(entry.getValue().toString()) == status.ordinal())
	    	{
	    		String id = entry.getKey();
	    		ids.add(id);
	    	}	        
	    }
	    
	    return ids;
	}
	
	public void close()
	{
		sharedPreferencesEditor.apply();
	}
}
