package com.gartavex.gartavex.utils;

import android.util.Log;

import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import java.util.HashMap;

public class FirebaseMessageHandler
{
	public static final FirebaseMessageHandler shared = new FirebaseMessageHandler();
	
	/**
	 * Registers the device token again each time Firebase delivers a new one.
	 */
	public void startup()
	{
		FirebaseTokenHandler.shared.addCallback( new FirebaseTokenHandler.Callback() {
			@Override
			public void updateFirebaseToken(String firebaseToken) {
				// A new token is registered again even for the same user.
				if (firebaseToken != null && !firebaseToken.equals(FirebaseMessageHandler.this.firebaseToken))
					FirebaseMessageHandler.this.firebaseUserID = null;
				FirebaseMessageHandler.this.firebaseToken = firebaseToken;
				registerFCMToken();
			}
		} );
	}
	
	/**
	 *	Registers a Firebase token with Gartavex Servers.
	 *	It is safe to call this method whenever this method needs to be done, even if there was no 
	 *	state change, because this method guards against redundant calls. 
	 */
	public void registerFCMToken()
	{
		// Ensure the token is not null.
		// If it is null, then the user is still not connected with Firebase, and calling this method would make no sense.
		if( this.firebaseToken == null ) {
			return;
		}

		ProfileStore.shared.getLoggedInUser( new Callback<UserProfile>() {
			@Override
			public void success(UserProfile object) {
				
				// If the user is the same, no need to re-register
				if( 
				   FirebaseMessageHandler.this.firebaseUserID != null && 
				   FirebaseMessageHandler.this.firebaseUserID.equalsIgnoreCase( object.getId() )
				) {
					return;
				}

				FirebaseMessageHandler.this.firebaseUserID = object.getId();
				
				// Register the token 
				String endpoint = "users/" + FirebaseMessageHandler.this.firebaseUserID + "/device-tokens";
				
				HashMap<String, String> params = new HashMap<String, String>();
				
				params.put( "type", "FCM" );
				params.put( "token", FirebaseMessageHandler.this.firebaseToken );
				
				Network.shared.request( 
					"POST", endpoint, true, false, params, new Network.Callback() {
					@Override
					public void success(int statusCode, Object context) {
						Log.d("Gartavex", "Successfully registered Firebase token with Gartavex Servers");
					}

					@Override
					public void failure(NetworkError error) {
						Log.d("Gartavex", "Error registering Firebase token.");
					}
				} );
			}

			@Override
			public void failure(NetworkError error) {
				// Ignore
			}
		} );
	}
	
	/**
	 * The stored user is cleared whether the delete succeeds or fails, which allows the next
	 * registerFCMToken() call to register again.
	 */
	public void unregisterFCMToken()
	{
		// Ensure the token and the registered user are not null.
		// If either is null, there is no registration to remove.
		if( this.firebaseToken == null || this.firebaseUserID == null ) {
			return;
		}
		
		String endpoint = "users/" + this.firebaseUserID + "/device-tokens/" + this.firebaseToken;
		
		Network.shared.request( "DELETE", endpoint, true, false, new Network.Callback() {
			@Override
			public void success(int statusCode, Object context) {
				FirebaseMessageHandler.this.firebaseUserID = null;
				Log.d("Gartavex", "Successfully unregistered Firebase token with Gartavex Servers");
			}
			
			@Override
			public void failure(NetworkError error) {
				FirebaseMessageHandler.this.firebaseUserID = null;
				Log.d("Gartavex", "Error unregistering Firebase token.");
			}
		} );
	}

	private String firebaseToken;
	private String firebaseUserID;
}
