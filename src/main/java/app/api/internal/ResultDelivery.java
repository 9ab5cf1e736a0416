/*
 * Completes taskSource with the result when status.h() is true, or else with a b_2 wrapping the
 * status, and returns that call's boolean.
 */
package app.api.internal;

import com.google.android.gms.common.api.Status;

import n2.h_2;
import w1.b_2;

public class ResultDelivery {

	public static <ResultT> boolean deliverResult(Status status, ResultT result, h_2<ResultT> taskSource) {
		return status.h()
				? taskSource.e(result)
				: taskSource.d(new b_2(status));
	}
}
