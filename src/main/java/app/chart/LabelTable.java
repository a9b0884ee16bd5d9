/*
 * Keeps one static key-to-label map shared by all callers. Constructing an instance replaces it
 * with a map holding only the ribbon label, so one must be built before any static call.
 */
package app.chart;

import java.util.HashMap;
import java.util.Map;

public class LabelTable
{	
	static HashMap<String,String> labels;
	
	public LabelTable()
	{	labels = new HashMap();
		labels.put("ribbonLabel", "---");
	}
	public static String lookup(String key)
	{	
		// Unknown keys come back prefixed with an underscore: "speed" gives "_speed".
		if (labels.containsKey(key)) { return labels.get(key); }
		else { return "_" + key; }
	}
	
	public static HashMap<String,String> copyLabels()
	{	HashMap<String,String> labelTable = new HashMap();
		for (Map.Entry<String,String> entry : labels.entrySet())
		{ labelTable.put(entry.getKey(), entry.getValue()); }
		return labelTable;
	}
	
	public static void putLabel(String key, String label)
	{ labels.put(key,  label); } 
	
	public static void setLabels(HashMap<String,String> newTable)
	{
		labels = new HashMap();
		for (Map.Entry<String,String> entry : newTable.entrySet())
		{ labels.put(entry.getKey(), entry.getValue());  }
	}
}
