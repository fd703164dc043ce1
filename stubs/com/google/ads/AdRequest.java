/*
 * Stand-in for the ad service's ad request (com.google.ads): it asks for nothing.
 */
package com.google.ads;

public class AdRequest {
}
