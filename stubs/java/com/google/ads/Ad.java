/*
 * Stand-in for the old AdMob SDK's com.google.ads.Ad (an ad service that cannot be had here):
 * the type the listener callbacks hand back. AdView is the only one.
 */
package com.google.ads;

public interface Ad
{
}
