/*
 * Turns servlet query parameters into a Gson JsonObject for GET handlers. Each value is typed with
 * org.json's stringToValue: single values become primitives and repeated keys become arrays. The
 * two package-private helpers wrap the result in the prediction and lookup query models.
 */
package com.daltetra.lambda.controllers;

import com.daltetra.lambda.model.api.LookupModel;
import com.daltetra.lambda.model.api.SinglePredictionQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LambdaControllerUtils {	
	private static JsonPrimitive jsonify(String ev) {
		// Example: "42" becomes the number 42, "true" becomes a boolean, and "abc" stays a string.
		// The text null is kept as the string "null", because JSONObject.NULL is neither a Number
		// nor a Boolean.
		Object val = JSONObject.stringToValue(ev);
		if (val instanceof Number) {
			return new JsonPrimitive((Number)val);			
		} else if (val instanceof Boolean) {
			return new JsonPrimitive((Boolean)val);						
		} else {
			// JSONObject.stringToValue conveniently returns a String when it does not find a better guess
			return new JsonPrimitive(ev);
		}		
	}
    /**
     * Convert a query string's parameter map into a json object
     */
    public static JsonObject makeObjectFromReqParams(Map<String, String[]> reqParams) {            
		JsonObject o = new JsonObject();
		for (Map.Entry<String, String[]> e : reqParams.entrySet()) {
			// Keys whose value array is null or empty are skipped, so they do not appear in the
			// object at all.
			if (e.getValue() != null && e.getValue().length > 0) {
				// A key given once yields a primitive, not a one-element array, so a=1 and a=1&a=2
				// produce different shapes.
				if (e.getValue().length == 1) {
					o.add(e.getKey(), jsonify(e.getValue()[0]));
				} else {
					// an array ! this is possible if we send e.g. was=toto&was=toto3
					JsonArray arr = new JsonArray();
					for (String ev : e.getValue()) {
					    arr.add(jsonify(ev));
					}
					o.add(e.getKey(), arr);
				}
			}
		}            
    	return o;
    }  
    /**
     * The features come only from the query string, and the new query object keeps defaults for
     * its other fields.
     */
    static SinglePredictionQuery httpGETReqToPredictionQuery(HttpServletRequest req) {
		SinglePredictionQuery spq = new SinglePredictionQuery();
		spq.features = makeObjectFromReqParams(req.getParameterMap());
		return spq;		        
    }
	static LookupModel.SingleLookupQuery httpGETReqToLookupQuery(HttpServletRequest req) {
		LookupModel.SingleLookupQuery spq = new LookupModel.SingleLookupQuery();
		spq.data = makeObjectFromReqParams(req.getParameterMap());
		return spq;		        
    }

}
