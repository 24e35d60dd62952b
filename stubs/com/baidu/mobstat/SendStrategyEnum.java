package com.baidu.mobstat;

/**
 * Stand-in for the analytics SDK's send strategy (com.baidu.mobstat), which no package registry
 * serves. Only the value the app uses.
 */
public enum SendStrategyEnum {
	APP_START
}
