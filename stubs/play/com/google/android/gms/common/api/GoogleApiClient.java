package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API client. The Play Games stand-ins keep their state in
 * memory, so the client is only the handle that their calls take.
 */
public class GoogleApiClient
{
}
