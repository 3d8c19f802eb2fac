/*
 * Compile-time switches, plus an empty config type that UtilActivity's second onCreate accepts.
 */
package com.qualedex.utils;

public class ConfigUtils
{
	public static final boolean USE_FIREBASE = true;
	public static final boolean USE_AMPLITUDE = true;

	public static class ProjectConfig
	{
	}
}
