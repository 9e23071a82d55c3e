/*
 * Screen that fetches the package types from the server and lists their titles. onCreate sets up
 * the view, preferences and bottom navigation, then starts PackingBoxListAsyncTask. The task posts
 * a filler parameter with the stored bearer token. It parses the reply into AnyPackageModel
 * objects through FabricPackage and adds their titles to an ArrayAdapter in the same order.
 * Tapping a row opens PackagingBoxFormActivity with that model's id, title and sizes. This relies
 * on row position i matching index i in anyPackageModelArrayList.
 */
package ru.galteno.w2w.m_packingbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.galteno.w2w.R;
import ru.galteno.w2w.components.BottomNavigationComponents;
import ru.galteno.w2w.components.DialogMessages;
import ru.galteno.w2w.components.HttpConnectionService;

public class PackingBoxMainActivity extends AppCompatActivity {


    SharedPreferences userPrf;
    private AlphaAnimation buttonAnimation = new AlphaAnimation(1F, 0.8F);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.packing_box_main_activity);

        getSupportActionBar().hide();
        this.userPrf = getSharedPreferences("user_details", Context.MODE_PRIVATE);

        BottomNavigationComponents bottomNavigationComponents = new BottomNavigationComponents();
        bottomNavigationComponents.bottomNavPackingBox(this, R.id.action_packing_box_main,
                findViewById(R.id.packing_box_bottom_nav));

        // The list is fetched on every onCreate, so a recreated activity loads it again.
        new PackingBoxListAsyncTask(this).execute();
    }


    private class PackingBoxListAsyncTask extends AsyncTask<Void, Void, Integer> {

        private String apiPath = "https://erp.shop.example/api/packaging/get-package-list";
        private HashMap<String, String> postDataParams;
        private JSONObject jsonObject;
        private Context mContext;
        /**
         * Filled in onPostExecute in reply order; index i holds the model whose title is at
         * adapter position i.
         */
        ArrayList<AnyPackageModel> anyPackageModelArrayList;

        public PackingBoxListAsyncTask(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable while the list loads; dismissed at the start of onPostExecute
            // whatever the result.
            progressDialog = new ProgressDialog(mContext, android.app.AlertDialog.THEME_HOLO_DARK);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Получаю список упаковочных мест доступных на складе");
            progressDialog.show();
        }
    /**
     * Task field like the others above; set in onPreExecute and read in onPostExecute.
     */
    private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Void... voids) {
            // Returned to onPostExecute as its result: 1 when the reply parses as a JSON object, 0
            // otherwise.
            int success = 1;
            postDataParams = new HashMap<>();
            // The list request takes no real input, so a single "empty" entry is sent.
            postDataParams.put("empty", "empty");
            postDataParams.put("HTTP_ACCEPT", "application/json");
            postDataParams.put("Content-Type", "application/x-www-form-urlencoded");

            HttpConnectionService jsonHttpService = new HttpConnectionService();
            String result = jsonHttpService.sendRequestCheckedInternetConnection(apiPath, postDataParams,
                    userPrf.getString("Bearer", null), mContext);

            try {
                jsonObject = new JSONObject(result);
            } catch (JSONException e) {
                success = 0;
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            ListView packingBoxList = PackingBoxMainActivity.this
                    .findViewById(R.id.packingBoxList);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1);
            // The listener is attached before any rows exist. Rows appear only after setAdapter,
            // which runs once the model list is fully built, so a click always finds
            // anyPackageModelArrayList filled.
            packingBoxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(mContext, PackagingBoxFormActivity.class);
                    // These keys must match what PackagingBoxFormActivity.fillValue reads:
                    // "packageId", "sizeX", "sizeY" and "sizeZ"; "title" is also put but is not
                    // read there.
                    intent.putExtra("packageId", anyPackageModelArrayList.get(position).getId());
                    System.out.println("anyPackageModelArrayList.get(position).getTitle():"
                            + anyPackageModelArrayList.get(position).getTitle());
                    intent.putExtra("title", anyPackageModelArrayList.get(position).getTitle());
                    System.out.println("anyPackageModelArrayList.get(position).getX():"
                            + anyPackageModelArrayList.get(position).getX());
                    intent.putExtra("sizeX", anyPackageModelArrayList.get(position).getX());
                    intent.putExtra("sizeY", anyPackageModelArrayList.get(position).getY());
                    intent.putExtra("sizeZ", anyPackageModelArrayList.get(position).getZ());
                    mContext.startActivity(intent);
                }
            });
            if (result == 1) {
                try {
                    // Expects a "list" array of objects with id, title, x, y, z and icon. A
                    // missing or wrongly typed field in any item throws, and the adapter is never
                    // set. For example, a two-item reply gives rows 0 and 1, which map to models 0
                    // and 1.
                    JSONArray mJSONArray = jsonObject.getJSONArray("list");
                    anyPackageModelArrayList = new ArrayList<>();
                    for (int i = 0; i < mJSONArray.length(); i++) {
                        JSONObject mJSONObject = mJSONArray.getJSONObject(i);
                        AnyPackageModel anyPackageModel = FabricPackage.create(mJSONObject.getInt("id"),
                                mJSONObject.getString("title"),
                                mJSONObject.getInt("x"),
                                mJSONObject.getInt("y"),
                                mJSONObject.getInt("z"),
                                mJSONObject.getString("icon"));
                        anyPackageModelArrayList.add(anyPackageModel);
                        System.out.println("anyPackageModel.getTitle(): " + anyPackageModel.getTitle());
                        adapter.add(anyPackageModel.getTitle());


                    }
                    // The adapter is attached only after every item has parsed, so the list is
                    // either complete or empty.
                    packingBoxList.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                    BottomNavigationComponents.alertDialogMessage(mContext,
                            "Сервер не отдал список погрузочных видов мест", "Ошибка");
                }
            } else {
                // Reached when the reply could not be parsed as a JSON object.
                DialogMessages.alertDialogMessage(mContext, "Список погрузочных видов мест не получен", "Ошибка");
            }

        }
    }

}
