/*
 * Shows one shipment's details and lets the user call its phones, open its address in a map app,
 * and mark it started, done or cancelled. onCreate reads the shipment id from the launching
 * intent, hides the call buttons and status labels, then runs GetDeliveryDetailsAsyncTask. That
 * task posts the id with the stored bearer token and fills in the address, the phone buttons and
 * any statuses already set. Each status button runs SetConditionTripAsyncTask against that
 * status's endpoint and, on success, shows the server's title through the same statusStart,
 * statusDone and statusCancel helpers. The shared checkerAsyncTask flag is true from a task's
 * onPreExecute to the end of its onPostExecute, and while it is set the status buttons show a
 * dialog instead of sending a request.
 */
package ru.galteno.w2w.m_shippingmanifest;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;

public class ShippingManifestItemActivity extends AppCompatActivity {

	TextView addressTextView;
	TextView addressCommentTextView;
	TextView deliveryDetailTextView;

	private TextView statusStartTextView;
	private TextView statusDoneTextView;
	private TextView statusCancelTextView;

	/**
	 * Shipment id as a string, posted by both tasks; it is "0" when the launching intent has no
	 * shiping_list_id extra.
	 */
	String shipmentId;

	/**
	 * Holds the bearer token under key "Bearer"; both tasks read it on their background thread, so
	 * it is assigned in onCreate before the first task executes.
	 */
	SharedPreferences userDetailsPfr;

	ArrayList<Button> callButtons = new ArrayList<>();
	/**
	 * Phone numbers in the order received, appended only by GetDeliveryDetailsAsyncTask.
	 */
	ArrayList<String> mPhones = new ArrayList<>();

	/**
	 * True while any task is between onPreExecute and the end of onPostExecute, including the
	 * initial details load, so status presses during loading are refused.
	 */
	Boolean checkerAsyncTask = false;
	private Button doneButton;
	private Button cancelButton;
	private Button startButton;

	/**
	 * Progress dialog used by SetConditionTripAsyncTask; GetDeliveryDetailsAsyncTask declares its
	 * own field of the same name, which hides this one inside that task.
	 */
	private ProgressDialog processDialog;

	/**
	 * Address from the loaded details; it stays null until the details task succeeds.
	 */
	String mAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shippingmanifest_activity_item);

		userDetailsPfr = getSharedPreferences("user_details", Context.MODE_PRIVATE);

		Intent intent = getIntent();
		// An absent extra falls back to 0, and the requests are then sent with id "0".
		shipmentId = String.valueOf(intent.getIntExtra("shiping_list_id", 0));

		 this.getSupportActionBar().hide();

		// нижнее меню
		bottomNavigation();

		// инициализация
		interfaceInit();

		// загрузка данных о доставке
		new GetDeliveryDetailsAsyncTask(this, shipmentId).execute();
	}

	/**
	 * Indexes 0 to 2 follow the order of callButtons. The buttons start hidden and loading shows one
	 * for each phone, so each visible button has an entry in mPhones.
	 */
	public void call1(View view){
		call(mPhones.get(0));
	}

	public void call2(View view){
		call(mPhones.get(1));
	}

	public void call3(View view){
		call(mPhones.get(2));
	}

	private void call(String number){
		// Without CALL_PHONE granted, the press only requests the permission with request code 1
		// and does not dial, so the user must press the button again after granting.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
		} else {
			Intent phoneIntent = new Intent(Intent.ACTION_CALL);
			// The number goes into the tel: URI exactly as the server sent it, and ACTION_CALL
			// dials it directly rather than opening the dialer.
			phoneIntent.setData(Uri.parse("tel:"+number));
			startActivity(phoneIntent);
		}
	}

	public void onClickOpenMap(View view){
		Uri addressUri = getGeoUri(mAddress);
		openMap(addressUri);
	}

	public void startTrip(View view){
		// While any task runs, DialogMessages shows a notice instead of a second request being
		// started.
		if (!checkerAsyncTask) {
			// The status tells the task both which endpoint to call and which status helper to
			// apply on success.
			new SetConditionTripAsyncTask(this, ShippingManifestShipmentStatus.START).execute();
		} else {
			DialogMessages.alertDialogMessageAsyncTask(this);
		}
	}
	public void doneTrip(View view){
		if (!checkerAsyncTask) {
			new SetConditionTripAsyncTask(this, ShippingManifestShipmentStatus.DONE).execute();
		} else {
			DialogMessages.alertDialogMessageAsyncTask(this);
		}
	}

	public void cancelTrip(View view){
		if (!checkerAsyncTask) {
			new SetConditionTripAsyncTask(this, ShippingManifestShipmentStatus.CANCEL).execute();
		} else {
			DialogMessages.alertDialogMessageAsyncTask(this);
		}
	}

	private void openMap(Uri addressURI) {
		Intent mapIntent = new Intent(Intent.ACTION_VIEW);
		mapIntent.setData(addressURI);
		// resolveActivity returns null when no installed app handles the URI, and the press then
		// does nothing instead of throwing ActivityNotFoundException.
		if (mapIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(mapIntent);
		}
	}

	private Uri getGeoUri(String address){
		// The geo:0,0 form with a q parameter asks a map app to search for the address text, which
		// is appended as is.
		Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + address);
		return gmmIntentUri;
	}

	/**
	 * The button order 1, 2, 3 is relied on by call1 to call3 and by the phone loop. The call
	 * buttons and status labels start hidden and are shown only when loaded details or a status
	 * change supply their text.
	 */
	private void interfaceInit(){
		this.addressTextView = findViewById(R.id.addressTextView);
		this.addressCommentTextView = findViewById(R.id.addressCommentTextView);
		this.deliveryDetailTextView = findViewById(R.id.deliveryDetailTextView);

		callButtons.add((Button) findViewById(R.id.callButton1));
		callButtons.add((Button) findViewById(R.id.callButton2));
		callButtons.add((Button) findViewById(R.id.callButton3));
		for (Button callButton : callButtons) callButton.setVisibility(View.GONE);
		startButton = findViewById(R.id.startButton);
		doneButton = findViewById(R.id.doneButton);
		cancelButton = findViewById(R.id.cancelButton);
		this.statusStartTextView = findViewById(R.id.statusStartTextView);
		statusStartTextView.setVisibility(View.GONE);
		this.statusDoneTextView = findViewById(R.id.statusDoneTextView);
		statusDoneTextView.setVisibility(View.GONE);
		this.statusCancelTextView = findViewById(R.id.statusCancelTextView);
		statusCancelTextView.setVisibility(View.GONE);
	}

	private void bottomNavigation(){
		BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
		bottomNavigationComponents.bottomNavShippingManifestItem(this, R.id.action_reload,
				(BottomNavigationView) findViewById(R.id.bottomNavigation));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Code 1 is the CALL_PHONE request made in call; this only reports the outcome in a toast
		// and places no call.
		switch (requestCode) {
			case 1: {
				// An empty grantResults array, which the platform returns when the request is
				// interrupted, is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getApplicationContext(), "Доступ к звонкам разрешен", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Доступ к звонкам запрещен", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}


	// получить полные данные о доставке
	private class GetDeliveryDetailsAsyncTask extends AsyncTask<Void, Void, Void> {
		Context mContext;
		String mId;

		/**
		 * Endpoint that returns the full delivery record for the posted id.
		 */
		String apiPath = "https://erp.company.example/api/shipping-manifest/get-delivery";

		ProgressDialog processDialog;

		JSONObject resultJsonObject;
		HashMap<String, String> postDataParams;

		/**
		 * 1 means the reply text parsed as JSON; doInBackground sets it to 0 on a JSONException,
		 * and onPostExecute then shows error IBMT#1.
		 */
		int success = 1;

		public GetDeliveryDetailsAsyncTask(Context context, String id){
			mContext = context;
			mId = id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the main thread before the background step begins, so status buttons pressed
			// during loading are refused.
			checkerAsyncTask = true;
			processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK); // делаем паузу
			processDialog.setMessage("Пожалуйста подождите ...");
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			processDialog.setCancelable(false);
			processDialog.show();
		}
		@Override
		protected Void doInBackground(Void... voids) {
			postDataParams = new HashMap<String, String>();
			postDataParams.put("id", mId);

			HttpConnectionService httpConnectionService = new HttpConnectionService();
			// Runs on a worker thread; a null token is passed when no "Bearer" value is stored.
			String jsonStr = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams,
					userDetailsPfr.getString("Bearer",null), mContext);

			try {
				resultJsonObject = new JSONObject(jsonStr);
			} catch (JSONException e) {
				success = 0;
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// удаление процесс диалога
			if(processDialog.isShowing()) {
				processDialog.dismiss();
			}

			// действия с данными
			if (success == 1) {
				try {
					// get returns an Integer for a JSON integer, so only a numeric output of 1
					// matches; a string "1" takes the else branch and shows the server's message
					// and title.
					if (resultJsonObject.get("output").equals(1)) {
						JSONObject details = resultJsonObject.getJSONObject("details");

						mAddress = details.getString("address");
						// Shows the id, a colon and the address; for example, id 42 with address A
						// gives "42: A".
						addressTextView.setText(mId + ": " + mAddress);
						addressCommentTextView.setText(details.getString("address_comment"));

						// Counts the filled buttons so the next loop hides the rest; with two
						// numbers, buttons 0 and 1 are shown and the second loop hides only index
						// 2.
						int countTel = 0;
						JSONArray tels = details.getJSONArray("tel");
						for (int i = 0; i < tels.length(); i++){
							callButtons.get(i).setText("Позвонить " + tels.getString(i));
							callButtons.get(i).setVisibility(View.VISIBLE);
							mPhones.add(tels.getString(i));
							countTel ++;
						}
						for (int i = countTel; i < 3; i++){
							callButtons.get(i).setVisibility(View.GONE);
						}

						// An empty string means that step has not happened, and a non-empty one is
						// the label text; a delivery both started and done shows both labels and
						// hides all three action buttons.
						if (!details.getString("status_start").equals("")) { statusStart(details.getString("status_start")); }
						if (!details.getString("status_done").equals("")) { statusDone(details.getString("status_done")); }
						if (!details.getString("status_cancel").equals("")) { statusCancel(details.getString("status_cancel")); }
					} else {
						DialogMessages.alertDialogMessage(mContext, resultJsonObject.get("message").toString(), resultJsonObject.get("title").toString());
					}
				} catch (Exception e) {
					DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#3", "Ошибка");
				}
			} else {
				DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#1", "Ошибка");
			}
			// Cleared on every path, errors included, so the status buttons become usable again.
			checkerAsyncTask = false;
		}
	}


	private class SetConditionTripAsyncTask extends AsyncTask<Void, Void, Void> {
		Context mContext;
		/**
		 * Chooses both the endpoint in the constructor and the helper called on success.
		 */
		ShippingManifestShipmentStatus mConditionTrip;

		String apiPath;

		private JSONObject resultJsonObject;
		private HashMap<String, String> postDataParams;

		private int success = 1;

		public SetConditionTripAsyncTask(Context context, ShippingManifestShipmentStatus conditionTrip){
			mContext = context;
			mConditionTrip = conditionTrip;
			// Maps each of the three action statuses to its own endpoint; QUESTION has none.
			if(conditionTrip == ShippingManifestShipmentStatus.START){
				apiPath = "https://erp.company.example/api/shipping-manifest/start";
			}else if(conditionTrip == ShippingManifestShipmentStatus.DONE){
				apiPath = "https://erp.company.example/api/shipping-manifest/done";
			}else if(conditionTrip == ShippingManifestShipmentStatus.CANCEL){
				apiPath = "https://erp.company.example/api/shipping-manifest/cancel";
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			checkerAsyncTask = true;
			// Assigns the activity's processDialog field, since this task declares no dialog field
			// of its own.
			processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK); // делаем паузу
			processDialog.setMessage("Пожалуйста подождите ...");
			processDialog.setCancelable(false);
			processDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			postDataParams = new HashMap<String, String>();
			// Posts the activity's current shipmentId rather than an id passed to the task.
			postDataParams.put("id", shipmentId);

			HttpConnectionService httpConnectionService = new HttpConnectionService();
			String jsonStr = httpConnectionService.sendRequestCheckedInternetConnection(apiPath, postDataParams,
					userDetailsPfr.getString("Bearer",null), mContext);

			try {
				resultJsonObject = new JSONObject(jsonStr);
			} catch (JSONException e) {
				success = 0;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// удаление процесс диалога
			if(processDialog.isShowing()) {
				processDialog.dismiss();
			}
			// действие с данными
			if (success == 1) {
				try {
					// On success the server's title becomes the label text; for example, a START
					// reply shows the title in statusStartTextView and hides the start button.
					if (resultJsonObject.get("output").equals(1)) {
						if(mConditionTrip == ShippingManifestShipmentStatus.START) {
							statusStart(resultJsonObject.get("title").toString());
						}else if(mConditionTrip == ShippingManifestShipmentStatus.DONE) {
							statusDone(resultJsonObject.get("title").toString());
						}else if(mConditionTrip == ShippingManifestShipmentStatus.CANCEL) {
							statusCancel(resultJsonObject.get("title").toString());
						}
					}else{
						DialogMessages.alertDialogMessage(mContext, resultJsonObject.get("message").toString(), resultJsonObject.get("title").toString());
					}
				} catch (Exception e) {
					// Error SMF#3 covers missing keys or wrong types in the reply, while SMF#1
					// below means the reply was not JSON.
					DialogMessages.alertDialogMessage(mContext, "Ошибка SMF#3", "Ошибка");
				}
			}else{
				DialogMessages.alertDialogMessage(mContext, "Ошибка SMF#1", "Ошибка");
			}
			// Released whether or not the change succeeded.
			checkerAsyncTask = false;
		}
	}

	// интерфейс состояния
	private void statusCancel(String status_cancel){
		statusCancelTextView.setText(status_cancel);
		statusCancelTextView.setVisibility(View.VISIBLE);
		// Done and cancel end in the same state, with both the done and cancel buttons hidden; the
		// start button is hidden only by statusStart.
		doneButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}
	private void statusDone(String status_done){
		statusDoneTextView.setText(status_done);
		statusDoneTextView.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
	}
	private void statusStart(String status_start){
		statusStartTextView.setText(status_start);
		statusStartTextView.setVisibility(View.VISIBLE);
		// Leaves done and cancel visible so that a started delivery can still be finished or
		// cancelled.
		startButton.setVisibility(View.GONE);
	}
}
