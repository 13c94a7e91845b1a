/*
 * Lets the user enter a username and password, checks them against a remote HTTPS service, and
 * saves or clears them in the user record that MainActivity holds statically. Saving starts a
 * background thread that requests a chart page with the typed credentials registered for the host.
 * Its result is posted back to the UI thread, which updates MainActivity.user, the authenticated
 * flags and the save button's label. The forgot-password dialog checks an email's format and the
 * connectivity, then sends the address to a recovery endpoint and shows the server's reply. The
 * host can call isUserCredentialUnsaved to ask once whether typed credentials were left unsaved.
 */
package sat.terrafin.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import sat.terrafin.MainActivity;
import sat.terrafin.R;

public class Settings_UserFragment extends Fragment {
	private final String TAG= "Settings_5_UserFragment";
	EditText editTextUsername, editTextPassword;
	Button buttonForgotPassword,buttonSaveLoginInfo, buttonClearLoginInfo;
	/**
	 * Both requests share this spinner, and each new request replaces it. The dismiss calls read
	 * the field when they run, so they close whichever spinner is current.
	 */
	ProgressDialog progressDialog;
	/**
	 * The reminder flag becomes true once isUserCredentialUnsaved has reported unsaved input, and
	 * any edit to either field clears it. isAuthenticated is written on the worker thread and read
	 * on the UI thread after the result is posted there.
	 */
	boolean hasUserOkeyedSaveLoginReminder, isAuthenticated;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.settings_fragment_user, container, false);
		
		editTextUsername = (EditText) rootView.findViewById(R.id.editTextSettings5Username);
		// Any keystroke re-arms the unsaved-login reminder, so edited credentials can trigger it
		// again.
		editTextUsername.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				hasUserOkeyedSaveLoginReminder=false;
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		editTextPassword = (EditText) rootView.findViewById(R.id.editTextSettings5Password);
		editTextPassword.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				hasUserOkeyedSaveLoginReminder=false;
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
		});
		
		buttonClearLoginInfo = (Button) rootView
				.findViewById(R.id.buttonSettings5UserClearLoginInfo);
		buttonClearLoginInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.hideKeyboard(view);
				Log.i(TAG, "Clear Login Info clicked");
				// remember 0 persisted through updateUser stops onCreateView from refilling the
				// fields the next time the screen is built.
				MainActivity.user.remember = 0;
				MainActivity.isUserAuthenticated = false;
				isAuthenticated = false;
				MainActivity.user.userName = "";
				MainActivity.user.userPassword = "";
				MainActivity.updateUser();
				editTextUsername.setText("");
				editTextPassword.setText("");
				Toast.makeText(getActivity(),
						getString(R.string.login_info_cleared_and_logged_out),
						Toast.LENGTH_SHORT).show();
				buttonSaveLoginInfo.setText(R.string.save_login_info);
			}
		});
		
		buttonSaveLoginInfo = (Button) rootView
				.findViewById(R.id.buttonSettings5UserSaveLoginInfo);
		buttonSaveLoginInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity.hideKeyboard(view);
				callWebserviceForUserAuthentication();
			}
		});

		buttonForgotPassword = (Button) rootView
				.findViewById(R.id.buttonSettings5UserForgotPassword);
		buttonForgotPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				showForgotPasswordDialog();
			}
		});
		
		// The watchers are already attached, so this refill fires them, which only sets the
		// reminder flag to false again. A record is refilled only when remember is 1, the value
		// written after a successful check.
		if(MainActivity.user != null && MainActivity.user.remember == 1) {
			editTextUsername.setText(MainActivity.user.userName);
			editTextPassword.setText(MainActivity.user.userPassword);
			buttonSaveLoginInfo.setText(R.string.login_info_saved);
		}
		return rootView;
	}
	
	public void showForgotPasswordDialog() {
		final Dialog dialog = new Dialog(getActivity());
		// Android requires window features to be requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();
		window.getDecorView().getRootView().setPadding(0, 0, 0, 0);
		window.setGravity(Gravity.CENTER_HORIZONTAL);
		dialog.setContentView(R.layout.dialog_forgot_password);
		// Back or an outside tap cannot close the dialog; only Cancel or a submit that passes both
		// checks dismisses it.
		dialog.setCancelable(false);

		final EditText editTextEmailAddress = (EditText) dialog.findViewById(R.id.editTextForgotPaswordDialog5EmailAddress);

		Button buttonCancel, buttonSubmit;
		buttonCancel = (Button) dialog.findViewById(R.id.buttonForgotPaswordDialog5Cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		buttonSubmit = (Button) dialog.findViewById(R.id.buttonForgotPaswordDialog5Submit);
		buttonSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String emailAddress = editTextEmailAddress.getText().toString();
				// Format is checked first, then connectivity. On either failure the dialog stays
				// open so the address can be corrected.
				if(!validateEmail(emailAddress)) {
					Toast.makeText(getActivity(), getString(R.string.invalid_email_format), Toast.LENGTH_SHORT).show();
				} else if(!isOnline()) {
					MainActivity.showAlertMessage(getString(R.string.network_error), getString(R.string.please_connect_with_internet), getActivity());
				} else {
					progressDialog = new ProgressDialog(getActivity(), R.style.customProgressDialog);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getString(R.string.verifying_email) + "\n" + getString(R.string.please_wait));
					progressDialog.setCancelable(true);
					progressDialog.show();
					// Android forbids network calls on the main thread, so the request runs here
					// and results return through runOnUiThread.
					new Thread() {
						@Override
						public void run() {
							DefaultHttpClient client = new DefaultHttpClient();
							try {
								//host
								HttpHost targetHost = new HttpHost("www.chartsite.example", 443, "https");
								Log.i(TAG, "recovering forgotton password for email: " + emailAddress);
								client.getCredentialsProvider().setCredentials(
										new AuthScope(targetHost.getHostName(), targetHost.getPort()),
										new UsernamePasswordCredentials(emailAddress));
								HttpGet httpGet = new HttpGet("https://www.chartsite.example/sstview/forgotPassword.php?email="
										+ URLEncoder.encode(emailAddress, "UTF-8"));
								HttpResponse httpResponse = client.execute(targetHost, httpGet);
								HttpEntity entity = httpResponse.getEntity();
								final String forgotPasswordResponse = EntityUtils.toString(entity);
								Log.i(TAG, "forgot password response: " + forgotPasswordResponse);
								
								// A fragment that has left its screen has no activity to show the answer on.
								Activity activity = getActivity();
								if(activity != null) activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(progressDialog != null) progressDialog.dismiss();
										// The server's reply text is shown unchanged as the alert
										// body, with an empty title.
										MainActivity.showAlertMessage("", forgotPasswordResponse, getActivity());
									}
								});
								
					            // Release the connection.
					            client.getConnectionManager().shutdown();
							} catch (Exception e) {
								e.printStackTrace();
								// On failure the client is still shut down, but the UI only closes
								// the spinner and shows no message.
								client.getConnectionManager().shutdown();
								Activity activity = getActivity();
								if(activity != null) activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(progressDialog != null) progressDialog.dismiss();
									}
								});
							}
						}
                    }.start();
					// The dialog closes as soon as the request starts; from then on the spinner
					// and the final alert give the feedback.
					dialog.dismiss();
				}
			}
		});
		dialog.show();
	}

	/**
	 * fetch sst views; if it returns correct response, mean valid user account exists
	 */
	public void callWebserviceForUserAuthentication() {
		progressDialog = new ProgressDialog(getActivity(), R.style.customProgressDialog);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.verifying_account) + "\n" + getString(R.string.please_wait));
		progressDialog.setCancelable(true);
		progressDialog.show();
		// The typed values go into the shared record before the request so the worker thread can
		// read them. If the request fails, loadUser restores the stored record.
		MainActivity.user.userName = editTextUsername.getText().toString();
		MainActivity.user.userPassword = editTextPassword.getText().toString();
		// Cleared before each check so that a true left from an earlier success cannot carry over.
		isAuthenticated = false;
		// authenticating account
		new Thread() {
			@Override
			public void run() {
				try {
					//host
					HttpHost targetHost = new HttpHost("www.chartsite.example", 443, "https");
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						Log.i(TAG, "authenticating username: " + MainActivity.user.userName);
						client.getCredentialsProvider().setCredentials(
								new AuthScope(targetHost.getHostName(), targetHost.getPort()),
								new UsernamePasswordCredentials(MainActivity.user.userName, MainActivity.user.userPassword));
						HttpGet httpGet = new HttpGet("https://www.chartsite.example/sstview/sstcharts");
						HttpResponse httpResponse = client.execute(targetHost, httpGet);
						HttpEntity entity = httpResponse.getEntity();
						String responseAccountAuthentication=EntityUtils.toString(entity);
						// The decision comes only from MainActivity.isUserAccountAuthicated
						// applied to the response body, not from the HTTP status.
						isAuthenticated = MainActivity.isUserAccountAuthicated(responseAccountAuthentication);
						
			            // Release the connection.
			            client.getConnectionManager().shutdown();
					} catch(Exception e) {
						e.printStackTrace();
						client.getConnectionManager().shutdown();
						// A failed request says nothing of the account: the user sees a network error, and the
						// saved login stays, in memory too.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								MainActivity.loadUser();
								MainActivity.showAlertMessage(getString(R.string.network_error),
										getString(R.string.please_connect_with_internet), getActivity());
							}
						});
						return;
					}
					// Reached only when the try block completed, because the catch returns after
					// posting its own message.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							// On success remember 1 is persisted and the label changes to saved.
							// On rejection remember 0 is persisted, so the fields will not be
							// refilled later.
							if (isAuthenticated) {
								MainActivity.user.remember = 1;
								MainActivity.user.userName = editTextUsername.getText().toString();
								MainActivity.user.userPassword = editTextPassword.getText().toString();
								MainActivity.updateUser();
								MainActivity.isUserAuthenticated = true;
								buttonSaveLoginInfo.setText(R.string.login_info_saved);
								MainActivity.showAlertMessage(getString(R.string.success), getString(R.string.menu_or_settings), getActivity());
							} else {
								MainActivity.isUserAuthenticated = false;
								MainActivity.user.remember = 0;
								MainActivity.updateUser();
								MainActivity.showAlertMessage(getString(R.string.alert), 
										getString(R.string.invalid_username_or_password), getActivity());
							}
						}
					});
				} catch (Exception e) {
					// If posting to the UI fails, for example because getActivity returns null
					// after the fragment has left its screen, the thread ends here quietly.
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Returns false when there is no active network (getActiveNetworkInfo returns null) or
	    // when one exists but is not connected.
	    if(netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns true at most once per round of edits. For example, with remember 0 and "bob" typed
	 * but not saved, the first call returns true and sets the flag, and later calls return false
	 * until a field changes. The null checks cover a call made before onCreateView has run.
	 */
	public boolean isUserCredentialUnsaved() {
		if (!isAuthenticated && !hasUserOkeyedSaveLoginReminder && MainActivity.user.remember!=1 
				&& editTextUsername!=null && editTextPassword!=null) {
			if (editTextUsername.getText().toString().length() >= 1
					|| editTextPassword.getText().toString().length() >= 1) {
				// user forgot to save usernameand password
				hasUserOkeyedSaveLoginReminder = true;
				return true;
			}
		}
		return false;
	}

	private boolean validateEmail(String email) {
		String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
}
