/*
 * Base type for the refresh tasks that MethodPool hands back.
 */
package com.norvevo.method;

public abstract class SystemRunnable implements Runnable
{

}
