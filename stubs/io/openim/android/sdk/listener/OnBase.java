// Stand-in for the OpenIM Android SDK (not served by any registry): the result callback of its calls.
package io.openim.android.sdk.listener;

public interface OnBase<T> {
    void onError(int code, String error);

    void onSuccess(T data);
}
