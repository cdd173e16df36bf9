/*
 * Bottom sheet that shows the account name and device limit passed in its arguments and offers
 * logout, a language switch between "fa" and "en", and Telegram links. onCreateView reads
 * "AppPrefs" (links, token) and "LanguagePrefs" (language) and wires every click handler. The
 * language toggle stores the other language and relaunches the app's launch activity. Logout sends
 * a server request, and on both response and failure completeLogout clears the stored token and
 * expiry, stops V2ray if connected and opens LoginActivity in a fresh task.
 */
package com.branevia.itcnetmax;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.branevia.itcnetmax.api.ApiService;
import com.branevia.itcnetmax.api.RetrofitClient;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BottomSheetMenuFragment extends BottomSheetDialogFragment {
    private static final String TAG = "BottomSheetMenuFragment_LOG";
    /**
     * Assigned in onCreateView and read later by openTelegramLink, so it is null until the view
     * has been created.
     */
    private SharedPreferences sharedPreferences;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_menu, container, false);
        sharedPreferences = requireContext().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        TextView accUsername = view.findViewById(R.id.acc_username);
        TextView numberOfAccounts = view.findViewById(R.id.number_of_accounts);
        LinearLayout accLogout = view.findViewById(R.id.acc_logout);
        Bundle args = getArguments();
        // With no arguments both labels keep the layout's text; a missing key falls back to
        // "Unknown" or "Limited 0 accounts".
        if (args != null) {
            String username = args.getString("username", "Unknown");
            String maxDevices = args.getString("maxDevices", "Limited 0 accounts");

            accUsername.setText(username);
            numberOfAccounts.setText(maxDevices);
        }
        accLogout.setOnClickListener(v -> logoutUser());

        SharedPreferences prefs = requireActivity().getSharedPreferences("LanguagePrefs", Context.MODE_PRIVATE);
        // Captured once; the toggle below compares against this value, not the stored one, so a
        // second tap before the restart writes the same language again.
        String currentLanguage = prefs.getString("language", "en");
        LinearLayout generalLayout = view.findViewById(R.id.general_layout);
        TextView generalText = view.findViewById(R.id.general_text);
        TextView infoText = view.findViewById(R.id.info_text);
        LinearLayout customerSupportLayout = view.findViewById(R.id.customer_support_layout);
        TextView customerText = view.findViewById(R.id.customer_text);
        TextView supportText = view.findViewById(R.id.support_text);

        // Only the "fa" setting changes these labels; any other value leaves the layout's text.
        if (currentLanguage.equals("fa")) {
            generalText.setText(getString(R.string.info));
            infoText.setText(getString(R.string.general));
            customerText.setText(getString(R.string.support));
            supportText.setText(getString(R.string.customer));
        }

        LinearLayout changeLanguageLayout = view.findViewById(R.id.acc_change_language);
        changeLanguageLayout.setOnClickListener(v -> {
            SharedPreferences.Editor editor = prefs.edit();
            if (currentLanguage.equals("fa")) {
                editor.putString("language", "en");
            } else {
                editor.putString("language", "fa");
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the restarted activity in this process already sees the new language.
            editor.apply();
            Intent intent = requireActivity().getPackageManager()
                    .getLaunchIntentForPackage(requireActivity().getPackageName());
            // With no launch intent the new language is saved but nothing restarts, so it shows
            // only on a later start.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                requireActivity().finish();
                requireActivity().startActivity(intent);
            }
        });

        view.findViewById(R.id.acc_bot).setOnClickListener(v -> openTelegramLink("menu_bot"));
        view.findViewById(R.id.acc_channel).setOnClickListener(v -> openTelegramLink("menu_channel"));
        view.findViewById(R.id.acc_support).setOnClickListener(v -> openTelegramLink("menu_support"));
        return view;
    }

    /**
     * key names a preference that holds a URL; the default "Null" marks a missing link, which is
     * only logged. The Telegram app is tried first, and if starting it throws, the package
     * restriction is dropped so any app that handles the URL can open it.
     */
    private void openTelegramLink(String key) {
        String link = sharedPreferences.getString(key, "Null");
        if (!link.equals("Null")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            intent.setPackage("org.telegram.messenger");
            try {
                startActivity(intent);
            } catch (Exception e) {
                intent.setPackage(null);
                startActivity(intent);
            }
        } else {
            Log.e(TAG, key + " link is not available.");
        }
    }

    private void logoutUser() {
        ApiService apiService = RetrofitClient.getInstance().create(ApiService.class);
        Call<Void> call = apiService.logout();
        // The application context outlives this sheet, so logout completes even when the sheet is
        // dismissed or its screen left before the answer arrives.
        Context context = requireContext().getApplicationContext();

        // onResponse and onFailure both end in completeLogout, so the local logout never depends
        // on what the server answers.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // در هر صورت لاگ را گزارش دهیم، حتی اگر صحیح نباشد
                Log.d(TAG, "Logout request sent. Response code: " + response.code());

                // اجرای بخش پاکسازی و خروج از حساب کاربری در هر صورت
                completeLogout(context);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "Logout request failed", t);
                completeLogout(context); // حتی در صورت شکست درخواست، خروج از حساب اجرا شود
            }
        });
    }

    /**
     * Removes only "user_token" and "exp" from AppPrefs, so the menu links survive logout.
     * NEW_TASK is required because context is the application context rather than an activity;
     * CLEAR_TASK drops the old screens so Back cannot return to them.
     */
    private void completeLogout(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("user_token");
        editor.remove("exp");
        editor.apply();
        if (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            V2rayController.stopV2ray(context);
            Log.d(TAG, "VPN قطع شد");
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        // The callback can arrive after the sheet is gone, so dismiss runs only while it is still
        // attached.
        if (isAdded()) {
            dismiss();
        }
    }
}
