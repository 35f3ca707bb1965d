/*
 * Plain stand-in for the Huawei HMS SDK's com.huawei.hmf.tasks.OnCompleteListener.
 */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {

	void onComplete(Task<TResult> task);
}
