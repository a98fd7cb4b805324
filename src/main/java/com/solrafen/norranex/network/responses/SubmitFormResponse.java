/*
 * Gson target for a form-submit reply. Its data comes only from the top-level "response" object.
 * Its message comes from that object or, failing that, from the top-level "result".
 */
package com.solrafen.norranex.network.responses;

import com.google.gson.annotations.SerializedName;
import com.solrafen.norranex.ui.view.SharedReport;

import java.util.List;

public class SubmitFormResponse {
	@SerializedName("response")
	private ResponseWrapper response;

	@SerializedName("result")
	private ResultWrapper result;
	
	public List<SharedReport> getData(){
		return response != null ? response.getData() : null;
	}
	public String getMessage(){
		// When "response" is present, its message is returned even if null, and "result" is not
		// consulted.
		if (response != null) {
			return response.getMessage();
		} else if (result != null) {
			return result.getMessage();
		}
		return null;
	}

	public static class ResponseWrapper {

		@SerializedName("report")
		private List<SharedReport> listData;

		@SerializedName("result")
		private String message;
		
		public List<SharedReport> getData(){
			return listData;
		}
		public String getMessage(){
			return message;
		}
	}
}
