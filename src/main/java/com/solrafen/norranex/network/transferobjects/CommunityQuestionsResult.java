/*
 * Builds a list of community questions and their overall total from an XML reply. fromXml passes a
 * one-element array down with the "questions/total" path, then reads that slot back as the total.
 * Each "questions/question" node becomes a map of fields and then a CommunityQuestion. Each
 * question's user comes from a second XPath query over the same XML, indexed by the question's
 * position.
 */
package com.solrafen.norranex.network.transferobjects;

import com.solrafen.norranex.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommunityQuestionsResult {

	private List<CommunityQuestion> communityQuestions;

	public static CommunityQuestionsResult fromXml(String xmlResponse) {
		CommunityQuestionsResult questionsResult = new CommunityQuestionsResult();
		// One-element array used as an out-parameter for the total; it stays 0 if nothing is
		// written to it.
		int[] total = new int[1];
		questionsResult.setQuestions(getQuestionsFromXml(xmlResponse, total));
		questionsResult.setTotal(total[0]);
		return questionsResult;
	}

	public List<CommunityQuestion> getQuestions() {
		return communityQuestions;
	}

	private void setQuestions(List<CommunityQuestion> list) {
		this.communityQuestions = list;
	}

	private int total = 0;

	public int getTotal() {
		return total;
	}

	private void setTotal(int total) {
		this.total = total;
	}

	private static List<CommunityQuestion> getQuestionsFromXml(
			String xmlResponse, int[] total) {
		String nodeName = "questions/question";
		List<CommunityQuestion> result = new ArrayList<CommunityQuestion>();
		Map<String, String> mapValueKey = new HashMap<String, String>();
		mapValueKey.put("id", "id");
		mapValueKey.put("date", "date");
		mapValueKey.put("text", "text");
		mapValueKey.put("responseTotal", "responseTotal");
		mapValueKey.put("user", "user");
		ArrayList<HashMap<String, String>> listHashForms = (ArrayList<HashMap<String, String>>) (ArrayList) XMLWrapper.parseXml(
				xmlResponse, nodeName, mapValueKey, "questions/total", total);
		// Counts questions from 1 to match XPath positions: the first question uses
		// "(questions/question)[1]/user".
		int i = 0;
		for (HashMap<String, String> map : listHashForms) {
			CommunityQuestion cq = new CommunityQuestion();
			cq.setDate(map.get("date"));
			// parseInt throws NumberFormatException on a missing or non-numeric id or
			// responseTotal, and that exception leaves fromXml uncaught.
			cq.setId(Integer.parseInt(map.get("id")));
			cq.setResponseTotal(Integer.parseInt(map.get("responseTotal")));
			cq.setText(map.get("text"));
			i++;
			User[] users = getUsers(i, xmlResponse);
			// Only the first user is kept; a question with no user node gives an empty array, so
			// this index throws.
			cq.setUser(users[0]);
			result.add(cq);
		}
		return result;
	}

	private static User[] getUsers(int questionNumber, String xmlResponse) {
		// The parentheses apply the index to the whole node set in document order, not to each
		// parent's own children.
		String nodeName = "(questions/question)[" + questionNumber + "]/user";
		Map<String, String> mapValueKey = new HashMap<String, String>();
		mapValueKey.put("id", "id");
		mapValueKey.put("email", "email");
		mapValueKey.put("name", "name");
		mapValueKey.put("locationName", "locationName");
		ArrayList<HashMap<String, String>> listHashProperties = (ArrayList<HashMap<String, String>>) (ArrayList) XMLWrapper
				.parseXml(xmlResponse, nodeName, mapValueKey);
		Iterator<HashMap<String, String>> iteratorMapProperties = listHashProperties
				.iterator();
		User[] users = new User[listHashProperties.size()];
		int i = 0;
		while (iteratorMapProperties.hasNext()) {
			HashMap<String, String> mapProperties = iteratorMapProperties
					.next();
			User u = new User();
			u.setLocationName(mapProperties.get("locationName"));
			u.setId(mapProperties.get("id"));
			// Email and name are trimmed, so either one missing throws NullPointerException; id
			// and location are stored as read.
			u.setEmail(mapProperties.get("email").trim());
			u.setName(mapProperties.get("name").trim());
			users[i] = u;
			i++;
		}
		return users;
	}

}
