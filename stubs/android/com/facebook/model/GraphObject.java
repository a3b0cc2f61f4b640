package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook Android SDK 3 GraphObject: called members only, a Graph answer's JSON. */
public interface GraphObject {
	JSONObject getInnerJSONObject();
}
