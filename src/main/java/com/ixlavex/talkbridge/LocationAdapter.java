/*
 * Feeds a JSON array of location objects to a single-choice ListView, showing each "name" and
 * tagging each row with its numeric "id". getView writes each rendered row's position back into
 * its object as "list-view-pos" for findPosById. setCheckedId keeps the checked id and position,
 * and getView checks the row whose id matches.
 */
package com.ixlavex.talkbridge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationAdapter extends ArrayAdapter<String> {

	private JSONArray locations;
	private LayoutInflater inflater;
	
	/**
	 * One TextView per position, reused for that position rather than convertView.
	 */
	Map<Integer, TextView> textViewsByPos = new HashMap<Integer, TextView>();
	
	private int checkedId = 0;
	private int checkedPos = 0;
	
	public LocationAdapter(Context context, JSONArray locations)
	{
		// The resource id is -1 because rows are inflated in getView and getCount replaces the
		// empty backing list.
		super(context, -1);
		this.locations = locations;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public View getView(int pos, View convertView, ViewGroup parent) {
    	TextView view = textViewsByPos.get(pos);
    	
    	if(view == null)
    	{
    		view = (TextView) inflater.inflate(R.layout.list_view_unit, parent, false);
        	textViewsByPos.put(pos, view);
    	}
        
        if(locations != null)
        {
	        try
	        {
	        	JSONObject location = locations.getJSONObject(pos);
	        	location.put("list-view-pos", pos);
	        	
		        // Ids are strings parsed here. Any failure, including a parent that is not a
		        // ListView, shows the error text instead.
		        int id = Integer.valueOf(location.getString("id"));
		        view.setText(location.getString("name"));
		        view.setTag(id);
		        
		        ((ListView)parent).setItemChecked(pos, id == checkedId);
	        }
	        catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	view.setText("Błąd. Uruchom TalkBridge ponownie.");
	        }
        }
        else
        {
        	view.setText("Błąd. Uruchom TalkBridge ponownie.");
        }

        return view;
    }
    
    public int getCount()
    {
    	return locations == null ? 0 : locations.length();
    }
    
    /**
     * Returns 0 when the id is absent or its row has not been rendered, since only getView sets
     * "list-view-pos". org.json's getInt also accepts string ids.
     */
    public int findPosById(int id)
    {
    	try
    	{
	    	for(int i=0; i<locations.length(); ++i)
	    	{
	    		if(locations.getJSONObject(i).getInt("id") == id)
	    		{
	    			return locations.getJSONObject(i).has("list-view-pos") == false ? 0 : locations.getJSONObject(i).getInt("list-view-pos");
	    		}
	    	}
    	}
    	catch(JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return 0;
    }
    
    /**
     * An unknown id resets to id 0 and position 0, and the id kept is returned. Before the list
     * renders, the position is 0.
     */
    public int setCheckedId(int id)
    {
    	if(findLocationById(id) != null)
    	{
	    	checkedId = id;
	    	checkedPos = findPosById(checkedId);
    	}
    	else
    	{
    		checkedId = 0;
    		checkedPos = 0;
    	}
    	
    	return checkedId;
    }
    
    public int getCheckedPos()
    {
    	return checkedPos;
    }
    
    public JSONObject findLocationById(int id)
    {
    	try
    	{
	    	for(int i=0; i<locations.length(); ++i)
	    	{
	    		if(locations.getJSONObject(i).getInt("id") == id)
	    		{
	    			return locations.getJSONObject(i);
	    		}
	    	}
    	}
    	catch(JSONException ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	return null;
    }
}
