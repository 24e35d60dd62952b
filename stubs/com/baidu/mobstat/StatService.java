package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the analytics service (com.baidu.mobstat), which no package registry serves. It
 * records nothing and sends nothing.
 */
public class StatService {

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
	}
}
