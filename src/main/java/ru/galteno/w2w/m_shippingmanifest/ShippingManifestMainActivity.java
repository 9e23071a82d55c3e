/*
 * Lists the deliveries for one day and opens the detail screen for a tapped one. onCreate resolves
 * the day from the intent's date extra, displays it, sets up bottom navigation with that day, then
 * runs GetterListAsyncTask. That task posts the day as yyyy-MM-dd with the stored bearer token.
 * When output is 1, the task turns the reply's list array into models for ShippingManifestAdapter
 * and attaches a click handler that opens ShippingManifestItemActivity with the item's id, except
 * for QUESTION items.
 */
package ru.galteno.w2w.m_shippingmanifest;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;
import ru.galteno.w2w.components.aCalendarMonth;

public class ShippingManifestMainActivity extends AppCompatActivity {
	/**
	 * Day whose deliveries are shown; dateInit sets it, and both bottomNavigation and the list
	 * task read it, so dateInit runs first.
	 */
	private Date mDate;

	private SharedPreferences userDetailsPfr;

	/**
	 * Set from the task's onPreExecute until the end of its onPostExecute.
	 */
	private boolean checkerAsyncTask = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shippingmanifest_activity_main);

		// init date
		dateInit();

		userDetailsPfr = getSharedPreferences("user_details", Context.MODE_PRIVATE);

		this.getSupportActionBar().hide();

		bottomNavigation();

		new GetterListAsyncTask(this, mDate).execute();
	}

	private void dateInit(){
		Intent intent = getIntent();
		// A missing or empty extra means today, and a value that fails to parse as yyyy-MM-dd also
		// falls back to today in the catch below.
		if(!intent.hasExtra("date") || intent.getStringExtra("date").equals("")) {
			// get date
			mDate = Calendar.getInstance().getTime();
		}else{
			// get and parse date
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			try {
				mDate = formatter.parse(intent.getStringExtra("date"));
			} catch (ParseException e) {
				mDate = Calendar.getInstance().getTime();
				e.printStackTrace();
			}
		}
		// вывод даты
		TextView dateTextView = findViewById(R.id.dateTextView);
		SimpleDateFormat Day = new SimpleDateFormat("dd");
		// Date.getMonth is zero-based, so a date in March looks up index 2 of
		// aCalendarMonth.month.
		String Month = aCalendarMonth.month.get(mDate.getMonth());
		SimpleDateFormat Year = new SimpleDateFormat("yyyy");
		dateTextView.setText(Day.format(mDate) + " " + Month + " " + Year.format(mDate));
	}

	private void bottomNavigation(){
		Calendar cal = Calendar.getInstance();
		// The Calendar carries the displayed day into BottomNavigationComponents.
		cal.setTime(mDate);

		BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
		bottomNavigationComponents.bottomNavShippingManifestMain(this, R.id.action_today,
				(BottomNavigationView) findViewById(R.id.bottomNavigationViewShippinglistMain), cal);
	}

	// получение списка
	private class GetterListAsyncTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;
		private final Date mDate;

		private ProgressDialog processDialog;

		private JSONObject resultJsonObject;
		private HashMap<String, String> postDataParams;

		private String apiPath = "https://erp.company.example/api/shipping-manifest/get-deliveries";

		/**
		 * Set to 0 when the reply is not JSON, which leads onPostExecute to show error SMMA#1.
		 */
		private int success = 1;

		public GetterListAsyncTask(Context context, Date date){
			mContext = context;
			mDate = date;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			checkerAsyncTask = true;
			processDialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_DARK); // делаем паузу
			processDialog.setMessage("Пожалуйста подождите ...");
			processDialog.setCancelable(false);
			processDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			postDataParams = new HashMap<String, String>();
			// Same yyyy-MM-dd format that dateInit parses, so a valid date passed in the intent is
			// sent back unchanged.
			SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd");
			postDataParams.put("date", fullDate.format(mDate));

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
					// Only a numeric output of 1 counts as success; any other value shows the
					// server's message and title.
					if (resultJsonObject.get("output").equals(1)) {
						fillListView();
					}else{
						// ошибка ответа
						DialogMessages.alertDialogMessage(ShippingManifestMainActivity.this, resultJsonObject.get("message").toString(), resultJsonObject.get("title").toString());
					}
				} catch (Exception e) {
					// Also reached when a list item's status names no enum constant: valueOf then
					// throws IllegalArgumentException, which fillListView does not catch.
					DialogMessages.alertDialogMessage(mContext, "Ошибка SMMA#3", "Ошибка");
				}
			}else{
				DialogMessages.alertDialogMessage(mContext, "Ошибка SMMA#1", "Ошибка");
			}
			checkerAsyncTask = false;
		}

		// заполнение листа
		private void fillListView(){
			try {
				// массив для хранения наших моделей
				ArrayList<ShippingManifestModelShipmentItem> listModels = new ArrayList<>();
				ArrayList<String> tels = new ArrayList<>();
				// достаем массив из ответа
				JSONArray jsonArray = resultJsonObject.getJSONArray("list");
				// в цикле проходим массив
				for (int i = 0; i < jsonArray.length(); i++) {
					Integer shipmentId;
					// An empty id string becomes 0; otherwise getInt reads the value as a number
					// or a numeric string.
					if(jsonArray.getJSONObject(i).getString("id").equals("")) {
						shipmentId = 0;
					}else{
						shipmentId = jsonArray.getJSONObject(i).getInt("id");
					}
					String status = jsonArray.getJSONObject(i).getString("status");
					String title = jsonArray.getJSONObject(i).getString("title");

					// The status text must match a constant name exactly, such as "DONE"; any
					// difference in case or spelling throws.
					ShippingManifestModelShipmentItem shipmentModel = new ShippingManifestModelShipmentItem(shipmentId, ShippingManifestShipmentStatus.valueOf(status), title);
					listModels.add(shipmentModel);
				}
				ListView listView = (ListView) findViewById(R.id.deliveryList);
				ShippingManifestAdapter arrayAdapter = new ShippingManifestAdapter(mContext, listModels);
				listView.setAdapter(arrayAdapter);

				// The listener captures listModels, so each tapped position maps to the same index
				// in the JSON list.
				listView.setOnItemClickListener((parent, view, position, id) -> {
					ShippingManifestModelShipmentItem clickShipment = listModels.get(position);
					// QUESTION items appear in the list, but tapping them does nothing.
					if(clickShipment.getStatus() != ShippingManifestShipmentStatus.QUESTION) {
						Intent i = new Intent(mContext, ShippingManifestItemActivity.class);
						// ShippingManifestItemActivity reads this back with getIntExtra under the
						// same key.
						i.putExtra("shiping_list_id", clickShipment.getId());
						startActivity(i);
					}
				});
			}catch (JSONException e) {
				e.printStackTrace();
				// Error IBMT#3.1 covers a missing list array or an item lacking id, status or
				// title.
				DialogMessages.alertDialogMessage(mContext, "Ошибка IBMT#3.1", "Ошибка");
			}
		}
	}
}
