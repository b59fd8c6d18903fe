// Stand-in for xUtils 2's ResponseInfo: the result of a finished request; the callers read nothing from it.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
}
