package core

import java.util.UUID

/** App-wide constants. */
object K {
	/** Ids that live as long as the app's process. */
	object SessionIds {
		/** A random id of this process, sent as the OAuth state of web sign-ins and checked on their redirect. */
		@JvmStatic
		val sessionId: String = UUID.randomUUID().toString()
	}
}
