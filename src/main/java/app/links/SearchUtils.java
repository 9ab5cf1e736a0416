package app.links;

import android.text.TextUtils;

import app.report.ErrorReport;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ninja.sesame.app.edge.models.Link;
import ninja.sesame.app.edge.models.SearchedLink;

import org.json.JSONArray;
import org.json.JSONObject;

import app.background.HttpUtils;
import app.core.DebugLog;
import app.util.PrefsUtils;
import app.util.StringUtils;
import app.util.SystemUtils;

/**
 * Fuzzy-matches a query against link terms. Every query code point must appear in the term in
 * order, with word starts preferred. Each matching term is then scored.
 */
public class SearchUtils {
	/**
	 * Only the first failure gets a debug dump, so a term that throws on every call does not flood
	 * the reports.
	 */
	private static boolean hasLoggedFailure = false;

	public static List<SearchedLink> addSearchedLinks(List<? extends Link> arg, List<SearchedLink> out) {
		if(out == null) out = new ArrayList<>(arg.size());
		for(Link link : arg) Collections.addAll(out, link.generateSearchedLinks());
		return out;
	}

	/**
	 * The out list is cleared and then refilled. score and isMatched are written onto the term
	 * objects themselves, so results share state with the input list. A query that is empty after
	 * removing whitespace returns an empty list.
	 */
	public static List<SearchedLink> filterLinks(String queryStr, List<SearchedLink> terms, List<SearchedLink> out) {
		final int MAX_LOOP_COUNT = 100;
		if(out == null) out = new ArrayList<>(terms.size());
		out.clear();

		// codesMatch uses plain equality, so the query is stripped of whitespace and diacritics,
		// lowercased and NFC-composed before comparing.
		String normalizedQuery = StringUtils.removeDiacritics(queryStr.replaceAll("\\s", "")).toLowerCase();
		normalizedQuery = Normalizer.normalize(normalizedQuery, Normalizer.Form.NFC);
		int[] queryCodes = StringUtils.codePoints(normalizedQuery);
		if(queryCodes.length == 0) return out;

		// Slot k (1..n) holds the term index matched by query code k-1. For a 2-code query the
		// array has 4 slots, for example [-1, 0, 6, last].
		int[] matchCodeIdx = new int[queryCodes.length + 2]; // head anchor @ idx 0 to simplify bounds-checking, tail anchor to hold termCodes.length - 1
		int leadingCharIdx;
		int lastLeadingCharIdx;
		SearchedLink curTerm;
		int loopCount;
		int matchCodeIdx_subscript;
		newTerm:
		for(int i = 0; i < terms.size(); i++) {
			lastLeadingCharIdx = 0; // debugging aid (for forensic crash analysis)
			try {
				loopCount = 0;
				curTerm = terms.get(i);
				matchCodeIdx_subscript = 1;
				// A term with fewer code points than the query cannot hold them all in order.
				if(queryCodes.length > curTerm.plainCodes.length) continue;
				leadingCharIdx = -1;
				Arrays.fill(matchCodeIdx, -1);
				matchCodeIdx[matchCodeIdx.length - 1] = curTerm.plainCodes.length - 1;
				boolean found;
				// True means scan forward for a word start that matches. False means the code must
				// match exactly at leadingCharIdx, continuing the current run.
				boolean skipLeadingCharSearch = true;
				while(matchCodeIdx_subscript > 0) {
					loopCount++;
					// A term that hits the cap is dropped from the results; the rest of the terms
					// are still filtered.
					if(loopCount > MAX_LOOP_COUNT) { // sanity check against infinite looping
						DebugLog.logError("SearchUtils", "infinite loop averted [count=%d]: query='%s', term='%s'", loopCount, StringUtils.codePointsToString(queryCodes), curTerm.alias);
						continue newTerm;
					}

					// check for first char after last matched char, or the first char of the term
					if(leadingCharIdx == -1) leadingCharIdx = matchCodeIdx[matchCodeIdx_subscript - 1] + 1;

					// find next matching codepoint, by starting search at the codepoint after the last matched codepoint
					if(skipLeadingCharSearch) {
						// search for start of word, and find first match of codepoint[n] relative to all the start-of-words
						found = false;
						while(leadingCharIdx < curTerm.plainCodes.length) {
							lastLeadingCharIdx = leadingCharIdx;
							if(isWordBoundary(curTerm.displayCodes, curTerm.plainCodes, leadingCharIdx) &&
									codesMatch(curTerm.plainCodes[leadingCharIdx], queryCodes[matchCodeIdx_subscript - 1])) {
								matchCodeIdx[matchCodeIdx_subscript] = leadingCharIdx;
								found = true;
								break;
							}
							leadingCharIdx++;
						}
						lastLeadingCharIdx = leadingCharIdx;
					} else {
						// find the next immediate character match
						found = (leadingCharIdx < curTerm.plainCodes.length) &&
								codesMatch(curTerm.plainCodes[leadingCharIdx], queryCodes[matchCodeIdx_subscript - 1]);
						if(found) matchCodeIdx[matchCodeIdx_subscript] = leadingCharIdx;
					}

					// found all consecutive matches of queryStr, or didn't find the next match
					if(found) {
						if(matchCodeIdx_subscript < queryCodes.length) {
							// found the next match of queryStr
							skipLeadingCharSearch = true;
							matchCodeIdx_subscript++;
							leadingCharIdx = -1;
						} else break;
					} else {
						// reached the end of the code points, no match
						// reset to the second most recent matching character, and find the next word
						if(matchCodeIdx_subscript != 1) {
							// After a failed continuation, clear slots back to the most recent
							// match that sits on a word start, then retry that code elsewhere.
							if(!skipLeadingCharSearch) {
								do {
									matchCodeIdx[matchCodeIdx_subscript--] = -1;
									if(matchCodeIdx_subscript <= 0) break;
								} while(!isWordBoundary(curTerm.displayCodes, curTerm.plainCodes, matchCodeIdx[matchCodeIdx_subscript]));

								boolean onWordBoundary = matchCodeIdx[matchCodeIdx_subscript - 1] != -1 && isWordBoundary(curTerm.displayCodes, curTerm.plainCodes, matchCodeIdx[matchCodeIdx_subscript - 1])
										&& matchCodeIdx[matchCodeIdx_subscript] != matchCodeIdx[matchCodeIdx_subscript - 1] + 1;
								// If the previous match also starts a word and the cleared code was
								// not directly after it, the cleared code is retried directly after
								// it. Otherwise the scan resumes at the next word start past its old
								// position.
								if(onWordBoundary) {
									// on a word boundary, skip leading character search, since we will have brute-force searched the entire term minus this remaining word boundary
									skipLeadingCharSearch = false;
									leadingCharIdx = -1;
								} else {
									// not on a word boundary, still need to search for the next start-of-word
									skipLeadingCharSearch = true;
									leadingCharIdx = matchCodeIdx[matchCodeIdx_subscript] + 1;
								}
								matchCodeIdx[matchCodeIdx_subscript] = -1;
							} else {
								// The word-start scan failed, so retry this code right after the
								// previous match. For query "al" against "alpha", "l" matches at
								// index 1 this way.
								skipLeadingCharSearch = false;
								leadingCharIdx = -1;
							}
						} else continue newTerm; // takes us out of the subscript==1 case so we don't accidentally run into a subscript==0 case (sentinel value)
					}
				}

				// A subscript above zero here only follows the full-match break, because every
				// failure path continues with the next term.
				if(matchCodeIdx_subscript > 0) {
					// found a match, save this term along with some meta data
					curTerm.score = 0;
					// isMatched, plainCodes and displayCodes must share a length, because one
					// index j walks all three.
					Arrays.fill(curTerm.isMatched, (byte) 0);
					for(int k = 1; k < matchCodeIdx.length - 1; k++) {
						curTerm.isMatched[matchCodeIdx[k]] = 1;
					}

					float[] scores = new float[curTerm.isMatched.length];

					int consecutiveGroupLength = 0;
					int longestGroupLength = 1;
					int groupStart = -1;
					// Index 0 is always a boundary, so the first word counts as word 0.
					int wordCount = -1;

					for(int j = 0; j < curTerm.isMatched.length; j++) {
						boolean isWordStart = isWordBoundary(curTerm.displayCodes, curTerm.plainCodes, j);
						if(isWordStart) wordCount++;

						if(curTerm.isMatched[j] == 1 && isWordStart) {
							// A word-start match scores 16 minus the word number, with a floor of
							// 8. A mid-word match scores 8 minus it, with a floor of 1. A match
							// starting word 2 scores 14.
							scores[j] = Math.max(16 - wordCount, 8);
							consecutiveGroupLength = 1;
						} else if(curTerm.isMatched[j] == 1) {
							scores[j] = Math.max(8 - wordCount, 1);
							// j-1 is in range because j==0 always takes the word-start branch. A
							// run only counts when it begins at a word-start match.
							if(curTerm.isMatched[j - 1] == 1 && consecutiveGroupLength >= 1) {
								consecutiveGroupLength++;
							} else {
								consecutiveGroupLength = 0;
							}
						}

						// longestGroupLength starts at 1, so only runs of two or more count. On
						// ties the earlier run wins.
						if(consecutiveGroupLength > longestGroupLength) {
							groupStart = j - (consecutiveGroupLength - 1);
							longestGroupLength = consecutiveGroupLength;
						}
					}
					// The longest run is doubled. For "al" matching "alpha" at 0 and 1, the scores
					// are 16 and 8, doubled to 32 and 16, for a total of 48.
					if(longestGroupLength > 1) {
						for(int k = 0; k < longestGroupLength; k++) {
							scores[groupStart + k] = scores[groupStart + k] * 2f;
						}
					}

					curTerm.score = 0;
					for(float score : scores) curTerm.score += score;
					out.add(curTerm);
				}
			} catch(Throwable t) {
				// The dump has its own catch so reporting cannot throw out of the loop. The
				// failing term is skipped.
				if(!hasLoggedFailure) { hasLoggedFailure = true;
					try {
						final SearchedLink t_curTerm = terms.get(i);
						ErrorReport report = new ErrorReport();
						report.putString("queryStr",       queryStr);
						report.putString("termAlias",      (t_curTerm == null) ?                                         "null"  : t_curTerm.alias);
						report.putString("displayCodes",   (t_curTerm == null || t_curTerm.displayCodes == null) ?       "null"  : Arrays.toString(t_curTerm.displayCodes));
						report.putString("plainCodes",     (t_curTerm == null || t_curTerm.plainCodes   == null) ?       "null"  : Arrays.toString(t_curTerm.plainCodes));
						report.putInt   ("leadingCharIdx",  lastLeadingCharIdx);
						report.putString("isMatched",      (t_curTerm == null || t_curTerm.isMatched    == null) ?       "null"  : Arrays.toString(t_curTerm.isMatched));
						DebugLog.dumpDebugData("SearchUtils", "SearchUtils.filterLinks", t, report);
					} catch(Throwable ignored){}
				}
			}
		}
		return out;
	}

	/**
	 * Index 0 and ideographs always start a word, and non-letters or non-digits never do.
	 * Otherwise a word starts after a separator or at a camel-case capital, as in "myApp" at index
	 * 2.
	 */
	private static boolean isWordBoundary(int[] displayCodes, int[] compareCodes, int testIdx) {
		if(testIdx == 0) return true;
		if(Character.isIdeographic(compareCodes[testIdx])) return true;
		if(!Character.isLetterOrDigit(compareCodes[testIdx])) return false;

		final int idx = testIdx;

		boolean prevIsSeparator = !Character.isLetterOrDigit(compareCodes[idx - 1]);
		boolean newWordStartsMidString = (Character.isUpperCase(displayCodes[idx]) && !Character.isUpperCase(displayCodes[idx - 1]));

		// if the previous char is a separator, or if the current char starts a new word, then we're at the start of a new word
		return prevIsSeparator || newWordStartsMidString;
	}

	private static boolean codesMatch(int code1, int code2) {
		return code1 == code2;
	}


	/**
	 * Every fetch returns a list, empty on any failure, and never throws.
	 */
	public static class Suggestions {

		// https://duckduckgo.com/ac/?q=hello
		private static List<String> fetchDuckDuckGoSuggestions(String query) {
			// response style:
			//	[{ "phrase": "hello" }, { "phrase": "hello song" }, { "phrase": "hello kitty" }, { "phrase": "hello fresh" }, { "phrase": "hello fresh promo code" }, { "phrase": "hellostars" }, { "phrase": "hello neighbor" }, { "phrase": "hello neighbor pre-alpha" }, { "phrase": "helloasso" }, { "phrase": "hellogoodby" }]

			List<String> out = new ArrayList<>();
			HttpUtils.HttpResponse r = null;
			try {
				r = HttpUtils.get("https://duckduckgo.com/ac/", new String[] {"q", query}, null);
				if(r.failed) {
					DebugLog.logError("SearchUtils.Sugg", "failed to contact suggestion server: status code=%d", r.statusCode);
					DebugLog.logStackTrace("SearchUtils.Sugg", r.error);
					return out;
				}
				JSONArray baseArr = new JSONArray(r.body);
				String confirmedResponse;
				for(int i = 0; i < baseArr.length(); i++) {
					JSONObject obj = baseArr.optJSONObject(i);
					if(obj == null) continue;
					confirmedResponse = obj.optString("phrase");
					if(TextUtils.isEmpty(confirmedResponse)) continue;
					if(confirmedResponse.equals(query)) continue; // don't add identical matches
					out.add(confirmedResponse);
				}
			} catch(Throwable t) {
				// r is still null if HttpUtils.get itself threw.
				DebugLog.logError("SearchUtils.Sugg", "failed to get suggestions for %s", r);
				DebugLog.logStackTrace("SearchUtils.Sugg", t);
			}
			return out;
		}

		// https://suggestqueries.google.com/complete/search?client=chrome&q=hello
		private static List<String> fetchGoogleSuggestions(String query) {
			// response style:
			//	["hello",["hello kitty","hello fresh","hello neighbor","hellogoodbye","hello lyrics","helloasso","hello sanrio","hello kitty island adventure","hello fresh promo code","hellotalk"]]
			List<String> out = new ArrayList<>();
			HttpUtils.HttpResponse r = null;
			try {
				r = HttpUtils.get("https://suggestqueries.google.com/complete/search?client=chrome", new String[] {"q", query}, null);
				if(r.failed) {
					DebugLog.logError("SearchUtils.Sugg", "failed to contact suggestion server: status code=%d", r.statusCode);
					DebugLog.logStackTrace("SearchUtils.Sugg", r.error);
					return out;
				}
				JSONArray baseArr = new JSONArray(r.body);
				// Element 0 echoes the query. A different echo means the response is for another
				// query, so it is discarded.
				String confirmedResponse = baseArr.getString(0);
				if(!TextUtils.equals(confirmedResponse, query)) {
					DebugLog.logError("SearchUtils.Sugg", "failed to get query confirmation: query='%s', confirmation='%s'", query, confirmedResponse);
					return out;
				}
				JSONArray suggestionArr = baseArr.optJSONArray(1);
				if(suggestionArr == null || suggestionArr.length() == 0) return out;
				for(int i = 0; i < suggestionArr.length(); i++) {
					confirmedResponse = suggestionArr.optString(i);
					if(TextUtils.isEmpty(confirmedResponse)) continue;
					if(TextUtils.equals(confirmedResponse, query)) continue; // don't add identical matches
					out.add(confirmedResponse);
				}
			} catch(Throwable t) {
				DebugLog.logError("SearchUtils.Sugg", "failed to get suggestions for %s", r);
				DebugLog.logStackTrace("SearchUtils.Sugg", t);
			}
			return out;
		}

		/**
		 * When offline, or when the preference names neither source, this returns an empty list.
		 * The default source is "google".
		 */
		public static List<String> fetchSuggestions(String query) {
			try {
				boolean connected = SystemUtils.isNetworkConnected();
				String prefSuggestionSrc = PrefsUtils.getStringDefault("suggestion_src", "google");
				if(connected && TextUtils.equals(prefSuggestionSrc, "google")) {
					return fetchGoogleSuggestions(query);
				} else if(connected && TextUtils.equals(prefSuggestionSrc, "duckduckgo")) {
					return fetchDuckDuckGoSuggestions(query);
				}
			} catch(Throwable t) {
				DebugLog.logStackTrace("SearchUtils.Sugg", t);
			}
			return new ArrayList<>();
		}
	}
}
