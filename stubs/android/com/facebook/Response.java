package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK 3 Response: called members only. Holds either the answer as
 * a GraphObject or the FacebookRequestError.
 */
public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(final JSONObject json, FacebookRequestError error) {
		this.graphObject = json == null ? null : new GraphObject() {
			@Override
			public JSONObject getInnerJSONObject() {
				return json;
			}
		};
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response: " + (error != null ? error : graphObject.getInnerJSONObject()) + "}";
	}
}
