/*
 * Reports whether the device has a usable network by inspecting the active network's state. It
 * uses the application context and ignores its argument. No active network or a DISCONNECTED state
 * gives false, CONNECTED gives true, and any other state is true only while the network is
 * connecting.
 */
package com.sellelia.tipon.old.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sellelia.tipon.old.application.GlobalApplication;

public class NetworkState 
{
    public static boolean isNetworkConnected(Context context) 
	{
    	boolean internet = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) GlobalApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
  		boolean isConnected = false;
        
  		if (activeNetwork != null) 
  		{
	 		if(activeNetwork.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) 
	 		{
	 			isConnected = true;
	        } 
	 		else if (activeNetwork.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
	 		{
	        	isConnected = false;
	        } 
	 		else if (activeNetwork.isConnectedOrConnecting()) 
	 		{
	        	isConnected = true;
	        } 
  		}
  		
        if (!isConnected) internet = false;
        
        return internet;
    }

}
