/*
 * libnative-search: the native side of ninja.sesame.app.edge.links.NativeSearch.
 *
 * It keeps two haystacks of ASCII labels (HAYSTACK_PRIMARY = 100, any other type is the secondary
 * one) and fuzzy-filters them for a query the way app.links.SearchUtils.filterLinks does on the
 * Java side: every query character must appear in the label in order, word starts are preferred,
 * and a matching label is scored per matched character (a word-start match 16 minus the word
 * number, at least 8; a mid-word match 8 minus it, at least 1; the longest run of two or more
 * matches that begins at a word start counts double).
 *
 * runFilter writes one byte per query character per label: row i starts at i * query length and
 * holds the label index each query character matched (0xFF in the first byte of a row: no match),
 * and one short score per label. The rows are split between up to numCores threads.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifdef __ANDROID__
#include <android/log.h>
#endif

#define HAYSTACK_PRIMARY 100
#define NO_MATCH 0xFF
/* Labels are cut to 255 characters on the Java side, so an index always fits below NO_MATCH. */
#define MAX_LABEL_LEN 255
/* Same guard as the Java search: a label that needs more steps is dropped. */
#define MAX_LOOP_COUNT 100
/* Fewer labels than this per thread are not worth a thread of their own. */
#define MIN_LABELS_PER_THREAD 256
#define MAX_THREADS 16

typedef struct {
	int count;
	char *text;       /* all labels, each NUL-terminated */
	int *offsets;     /* start of label i in text */
	int *lens;        /* searchable length of label i: its length, at most its isMatched length */
} Haystack;

static Haystack primaryHaystack;
static Haystack secondaryHaystack;
static pthread_mutex_t haystackLock = PTHREAD_MUTEX_INITIALIZER;

static int numThreads = 1;
static int debuggable = 0;
static char tag[64] = "NativeSearch";

static void logDebug(const char *fmt, ...) {
	if(!debuggable) return;
	va_list args;
	va_start(args, fmt);
#ifdef __ANDROID__
	__android_log_vprint(ANDROID_LOG_DEBUG, tag, fmt, args);
#else
	fprintf(stderr, "%s: ", tag);
	vfprintf(stderr, fmt, args);
	fputc('\n', stderr);
#endif
	va_end(args);
}

static Haystack *haystackFor(int haystackType) {
	return haystackType == HAYSTACK_PRIMARY ? &primaryHaystack : &secondaryHaystack;
}

static void freeHaystack(Haystack *h) {
	free(h->text);
	free(h->offsets);
	free(h->lens);
	memset(h, 0, sizeof(*h));
}

static int isAlnum(char c) {
	return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
}

static int isUpper(char c) {
	return c >= 'A' && c <= 'Z';
}

static char toLower(char c) {
	return isUpper(c) ? (char) (c - 'A' + 'a') : c;
}

/* Index 0 starts a word; a non-alphanumeric never does; otherwise after a separator or at a
 * camel-case capital ("myApp" at 2). */
static int isWordBoundary(const char *label, int idx) {
	if(idx == 0) return 1;
	if(!isAlnum(label[idx])) return 0;
	if(!isAlnum(label[idx - 1])) return 1;
	return isUpper(label[idx]) && !isUpper(label[idx - 1]);
}

/*
 * Finds the query (lowercase, no whitespace, qLen >= 1) in the label: matchIdx[1..qLen] get the
 * matched label indexes (slot 0 is the head anchor). Returns the score, or -1 for no match.
 */
static int matchLabel(const char *label, int len, const char *query, int qLen, int *matchIdx) {
	if(qLen > len) return -1;
	for(int k = 0; k < qLen + 2; k++) matchIdx[k] = -1;
	matchIdx[qLen + 1] = len - 1;

	int sub = 1;
	int lead = -1;
	int skipLeadingCharSearch = 1;
	int loopCount = 0;
	while(sub > 0) {
		if(++loopCount > MAX_LOOP_COUNT) return -1;
		if(lead == -1) lead = matchIdx[sub - 1] + 1;

		int found = 0;
		if(skipLeadingCharSearch) {
			/* the next word start that matches */
			while(lead < len) {
				if(isWordBoundary(label, lead) && toLower(label[lead]) == query[sub - 1]) {
					matchIdx[sub] = lead;
					found = 1;
					break;
				}
				lead++;
			}
		} else {
			/* the character right after the previous match */
			found = lead < len && toLower(label[lead]) == query[sub - 1];
			if(found) matchIdx[sub] = lead;
		}

		if(found) {
			if(sub < qLen) {
				skipLeadingCharSearch = 1;
				sub++;
				lead = -1;
			} else break;
		} else {
			if(sub == 1) return -1;
			if(!skipLeadingCharSearch) {
				/* back to the latest match on a word start, and retry its character elsewhere */
				do {
					matchIdx[sub--] = -1;
					if(sub <= 0) break;
				} while(!isWordBoundary(label, matchIdx[sub]));
				if(sub <= 0) return -1;

				int onWordBoundary = matchIdx[sub - 1] != -1 && isWordBoundary(label, matchIdx[sub - 1]);
				if(onWordBoundary) {
					skipLeadingCharSearch = 0;
					lead = -1;
				} else {
					skipLeadingCharSearch = 1;
					lead = matchIdx[sub] + 1;
				}
				matchIdx[sub] = -1;
			} else {
				/* no word start matched: retry right after the previous match */
				skipLeadingCharSearch = 0;
				lead = -1;
			}
		}
	}

	unsigned char matched[MAX_LABEL_LEN + 1];
	int scores[MAX_LABEL_LEN + 1];
	memset(matched, 0, (size_t) len);
	memset(scores, 0, sizeof(int) * (size_t) len);
	for(int k = 1; k <= qLen; k++) matched[matchIdx[k]] = 1;

	int groupLen = 0, longestGroupLen = 1, groupStart = -1, wordCount = -1;
	for(int j = 0; j < len; j++) {
		int wordStart = isWordBoundary(label, j);
		if(wordStart) wordCount++;
		if(matched[j] && wordStart) {
			scores[j] = 16 - wordCount > 8 ? 16 - wordCount : 8;
			groupLen = 1;
		} else if(matched[j]) {
			scores[j] = 8 - wordCount > 1 ? 8 - wordCount : 1;
			groupLen = (matched[j - 1] && groupLen >= 1) ? groupLen + 1 : 0;
		}
		if(groupLen > longestGroupLen) {
			groupStart = j - (groupLen - 1);
			longestGroupLen = groupLen;
		}
	}
	if(longestGroupLen > 1) {
		for(int k = 0; k < longestGroupLen; k++) scores[groupStart + k] *= 2;
	}
	int total = 0;
	for(int j = 0; j < len; j++) total += scores[j];
	return total;
}

typedef struct {
	const Haystack *haystack;
	int from, to;
	const char *query;      /* normalized */
	int qLen;
	const int *queryPos;    /* for each raw query position, its normalized index or -1 */
	int rawLen;
	jbyte *matched;         /* rawLen bytes per label */
	jshort *scores;
	int matchCount;
} FilterJob;

static void *runJob(void *arg) {
	FilterJob *job = (FilterJob *) arg;
	int matchIdx[MAX_LABEL_LEN + 3];
	for(int i = job->from; i < job->to; i++) {
		const char *label = job->haystack->text + job->haystack->offsets[i];
		int score = matchLabel(label, job->haystack->lens[i], job->query, job->qLen, matchIdx);
		jbyte *row = job->matched + (size_t) i * (size_t) job->rawLen;
		if(score < 0) {
			row[0] = (jbyte) NO_MATCH;
			job->scores[i] = 0;
			continue;
		}
		/* a whitespace position of the raw query repeats the nearest match before it (or the
		 * first match), so every byte of the row is a valid index */
		int last = matchIdx[1];
		for(int p = 0; p < job->rawLen; p++) {
			if(job->queryPos[p] >= 0) last = matchIdx[job->queryPos[p] + 1];
			row[p] = (jbyte) last;
		}
		job->scores[i] = (jshort) (score > 32767 ? 32767 : score);
		job->matchCount++;
	}
	return NULL;
}

JNIEXPORT void JNICALL Java_ninja_sesame_app_edge_links_NativeSearch_setInitOpts(
		JNIEnv *env, jobject self, jint numCores, jstring tagCpp, jboolean debug) {
	numThreads = numCores < 1 ? 1 : (numCores > MAX_THREADS ? MAX_THREADS : numCores);
	debuggable = debug ? 1 : 0;
	if(tagCpp != NULL) {
		const char *t = (*env)->GetStringUTFChars(env, tagCpp, NULL);
		if(t != NULL) {
			snprintf(tag, sizeof(tag), "%s", t);
			(*env)->ReleaseStringUTFChars(env, tagCpp, t);
		}
	}
	logDebug("init: threads=%d", numThreads);
}

JNIEXPORT void JNICALL Java_ninja_sesame_app_edge_links_NativeSearch_setHaystack(
		JNIEnv *env, jobject self, jint haystackType, jobjectArray labels, jint textSize, jobjectArray matchesJava) {
	Haystack h;
	memset(&h, 0, sizeof(h));
	int count = labels == NULL ? 0 : (*env)->GetArrayLength(env, labels);
	int capacity = (textSize > 0 ? textSize : 0) + count + 1;
	h.text = malloc((size_t) capacity);
	h.offsets = malloc(sizeof(int) * (size_t) (count + 1));
	h.lens = malloc(sizeof(int) * (size_t) (count + 1));
	if(h.text == NULL || h.offsets == NULL || h.lens == NULL) {
		freeHaystack(&h);
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "native haystack");
		return;
	}
	int matchesCount = matchesJava == NULL ? 0 : (*env)->GetArrayLength(env, matchesJava);
	int used = 0;
	for(int i = 0; i < count; i++) {
		jstring js = (jstring) (*env)->GetObjectArrayElement(env, labels, i);
		const char *s = js == NULL ? NULL : (*env)->GetStringUTFChars(env, js, NULL);
		int len = s == NULL ? 0 : (int) strlen(s);
		if(len > MAX_LABEL_LEN) len = MAX_LABEL_LEN;
		/* textSize is the sum of the label lengths; grow if the labels say otherwise */
		if(used + len + 1 > capacity) {
			capacity = (used + len + 1) * 2;
			char *grown = realloc(h.text, (size_t) capacity);
			if(grown == NULL) {
				if(s != NULL) (*env)->ReleaseStringUTFChars(env, js, s);
				freeHaystack(&h);
				(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "native haystack");
				return;
			}
			h.text = grown;
		}
		h.offsets[i] = used;
		if(len > 0) memcpy(h.text + used, s, (size_t) len);
		h.text[used + len] = '\0';
		used += len + 1;
		if(s != NULL) (*env)->ReleaseStringUTFChars(env, js, s);
		if(js != NULL) (*env)->DeleteLocalRef(env, js);

		/* a match index must stay inside the link's isMatched array */
		int searchable = len;
		if(i < matchesCount) {
			jbyteArray m = (jbyteArray) (*env)->GetObjectArrayElement(env, matchesJava, i);
			int mLen = m == NULL ? 0 : (*env)->GetArrayLength(env, m);
			if(mLen < searchable) searchable = mLen;
			if(m != NULL) (*env)->DeleteLocalRef(env, m);
		}
		h.lens[i] = searchable;
	}
	h.count = count;

	pthread_mutex_lock(&haystackLock);
	Haystack *target = haystackFor(haystackType);
	freeHaystack(target);
	*target = h;
	pthread_mutex_unlock(&haystackLock);
	logDebug("haystack type=%d: %d labels, %d bytes", haystackType, count, used);
}

JNIEXPORT jint JNICALL Java_ninja_sesame_app_edge_links_NativeSearch_runFilter(
		JNIEnv *env, jobject self, jint haystackType, jstring queryStrJava, jbyteArray matchedJava, jshortArray scoresJava) {
	if(queryStrJava == NULL || matchedJava == NULL || scoresJava == NULL) return 0;
	int rawLen = (*env)->GetStringLength(env, queryStrJava);
	if(rawLen <= 0) return 0;

	const jchar *raw = (*env)->GetStringChars(env, queryStrJava, NULL);
	if(raw == NULL) return 0;
	char *query = malloc((size_t) rawLen + 1);
	int *queryPos = malloc(sizeof(int) * (size_t) rawLen);
	int qLen = 0;
	int ascii = query != NULL && queryPos != NULL;
	for(int p = 0; ascii && p < rawLen; p++) {
		jchar c = raw[p];
		if(c >= 0x80) { ascii = 0; break; }
		if(c == ' ' || (c >= '\t' && c <= '\r')) { queryPos[p] = -1; continue; }
		queryPos[p] = qLen;
		query[qLen++] = toLower((char) c);
	}
	(*env)->ReleaseStringChars(env, queryStrJava, raw);
	/* the Java side only sends ASCII queries; anything else, or nothing to match, matches none */
	if(!ascii || qLen == 0) {
		free(query);
		free(queryPos);
		return 0;
	}
	query[qLen] = '\0';

	int matchCount = 0;
	pthread_mutex_lock(&haystackLock);
	const Haystack *h = haystackFor(haystackType);
	int count = h->count;
	int matchedLen = (*env)->GetArrayLength(env, matchedJava);
	int scoresLen = (*env)->GetArrayLength(env, scoresJava);
	if(count > matchedLen / rawLen) count = matchedLen / rawLen;
	if(count > scoresLen) count = scoresLen;

	if(count > 0) {
		jbyte *matched = (*env)->GetByteArrayElements(env, matchedJava, NULL);
		jshort *scores = (*env)->GetShortArrayElements(env, scoresJava, NULL);
		if(matched != NULL && scores != NULL) {
			int threads = (count + MIN_LABELS_PER_THREAD - 1) / MIN_LABELS_PER_THREAD;
			if(threads > numThreads) threads = numThreads;
			if(threads < 1) threads = 1;
			FilterJob jobs[MAX_THREADS];
			pthread_t ids[MAX_THREADS];
			int started[MAX_THREADS];
			int per = (count + threads - 1) / threads;
			for(int t = 0; t < threads; t++) {
				FilterJob job = { h, t * per, (t + 1) * per > count ? count : (t + 1) * per,
						query, qLen, queryPos, rawLen, matched, scores, 0 };
				jobs[t] = job;
				started[t] = t > 0 && pthread_create(&ids[t], NULL, runJob, &jobs[t]) == 0;
			}
			runJob(&jobs[0]);
			for(int t = 1; t < threads; t++) {
				if(started[t]) pthread_join(ids[t], NULL);
				else runJob(&jobs[t]);
			}
			for(int t = 0; t < threads; t++) matchCount += jobs[t].matchCount;
			logDebug("filter type=%d query='%s': %d of %d labels, %d threads", haystackType, query, matchCount, count, threads);
		}
		if(matched != NULL) (*env)->ReleaseByteArrayElements(env, matchedJava, matched, 0);
		if(scores != NULL) (*env)->ReleaseShortArrayElements(env, scoresJava, scores, 0);
	}
	pthread_mutex_unlock(&haystackLock);

	free(query);
	free(queryPos);
	return matchCount;
}
