/*
 * Shows a server list in a bottom sheet and records the user's choice. The sheet puts a
 * RecyclerView in its layout, backed by ServerListAdapter over its list. Each row shows the name,
 * the id, a flag loaded by Glide and an optional game icon. Tapping a row writes that server's
 * fields to the ServerPreferences store, sends an UPDATE_SERVER_INFO broadcast limited to this
 * app, and dismisses the sheet. The list is also stored as a serializable argument, so a sheet the
 * framework re-creates can rebuild it in onCreateView.
 */
package com.branevia.itcnetmax;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.branevia.itcnetmax.api.ServerData;

import java.util.ArrayList;
import java.util.List;

public class ServerListBottomSheet extends BottomSheetDialogFragment {
    // A server's flag is this address followed by its flag name.
    static final String FLAGS_URL = "https://flags.example/flags/";
    /**
     * Set by the list constructor; after a re-creation it stays null until onCreateView fills it
     * from requireContext.
     */
    private Context context;
    /**
     * Null when built by the no-argument constructor; onCreateView then reads it from the
     * "serverList" argument.
     */
    private List<ServerData> serverList;

    public static class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {
        /**
         * The sheet that owns this adapter, dismissed once a row is picked.
         */
        private BottomSheetDialogFragment bottomSheetDialogFragment;
        /**
         * Held as passed in, and read by index in both getItemCount and onBindViewHolder.
         */
        private List<ServerData> serverList;

        public ServerListAdapter(List<ServerData> serverList, BottomSheetDialogFragment bottomSheetDialogFragment) {
            this.serverList = serverList;
            this.bottomSheetDialogFragment = bottomSheetDialogFragment;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row itself; parent still
            // supplies the layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Each bind sets a new click listener that captures this value, so a recycled row
            // reports the server it now shows.
            final ServerData serverData = this.serverList.get(position);
            holder.serverName.setText(serverData.getName());
            holder.serverId.setText(serverData.getServer_id());
            // The same placeholder is used while loading and on failure, so a bad or missing flag
            // name still shows an image.
            Glide.with(holder.itemView.getContext()).load(FLAGS_URL + serverData.getFlag()).placeholder(R.drawable.ic_placeholder_flag).error(R.drawable.ic_placeholder_flag).into(holder.serverFlag);
            // Rows are recycled, so both branches must run. Without the GONE branch, a reused row
            // would keep the game icon from an earlier server.
            if (serverData.isForGame()) {
                holder.gameIcon.setVisibility(View.VISIBLE);
            } else {
                holder.gameIcon.setVisibility(View.GONE);
            }
            holder.item_server.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onServerSelected(serverData, holder, view);
                }
            });
        }

        // Saves the chosen server, notifies listeners and closes the sheet
        private void onServerSelected(ServerData serverData, ViewHolder holder, View view) {
            // These key names are the stored format, and anything reading ServerPreferences must use
            // the same strings.
            SharedPreferences sharedPref = holder.itemView.getContext().getSharedPreferences("ServerPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("serverName", serverData.getName());
            editor.putString("serverId", serverData.getServer_id());
            editor.putString("serverFlag", serverData.getFlag());
            editor.putBoolean("isForGame", serverData.isForGame());
            editor.putString("Connection", serverData.getConnection());
            // apply updates the in-memory values at once and writes to disk in the background, so
            // later reads in this process see the new server.
            editor.apply();
            Intent intent = new Intent("com.branevia.itcnetmax.UPDATE_SERVER_INFO");
            // Setting the package keeps the broadcast to receivers inside this app.
            intent.setPackage(holder.itemView.getContext().getPackageName());
            // The broadcast carries name, flag and connection only; serverId and isForGame are
            // available only from the preferences.
            intent.putExtra("serverName", serverData.getName());
            intent.putExtra("serverFlag", serverData.getFlag());
            intent.putExtra("Connection", serverData.getConnection());
            holder.itemView.getContext().sendBroadcast(intent);
            this.bottomSheetDialogFragment.dismiss();
        }

        @Override
        public int getItemCount() {
            return this.serverList.size();
        }

        /**
         * Looks each row view up once, when the holder is created, so binding reuses the stored
         * references.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView gameIcon;
            LinearLayout item_server;
            RelativeLayout connectButton;
            TextView serverId;
            TextView serverName;
            ImageView serverFlag;

            public ViewHolder(View view) {
                super(view);
                this.serverFlag = view.findViewById(R.id.server_flag);
                this.gameIcon = view.findViewById(R.id.game_icon);
                this.serverName = view.findViewById(R.id.server_name);
                this.serverId = view.findViewById(R.id.server_id);
                this.connectButton = view.findViewById(R.id.connect_button);
                this.item_server = view.findViewById(R.id.item_server);
            }
        }
    }

    // The framework re-creates a shown sheet with this constructor, for example after a rotation;
    // onCreateView then takes the list from the arguments.
    public ServerListBottomSheet() {
    }

    public ServerListBottomSheet(List<ServerData> serverList, Context context) {
        this.serverList = serverList;
        this.context = context;
        Bundle args = new Bundle();
        // Bundle needs a Serializable value, so the list is copied into an ArrayList; ServerData
        // must also be serializable for the saved state to be written.
        args.putSerializable("serverList", new ArrayList<>(serverList));
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_server_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.server_list_recycler);
        if (this.serverList == null) {
            // Unchecked cast of the ArrayList written by the list constructor; requireArguments
            // throws if the sheet was never given arguments.
            this.serverList = (List<ServerData>) requireArguments().getSerializable("serverList");
            this.context = requireContext();
        }
        // this.context comes from the constructor, or from the fragment's host after a re-creation.
        recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        ServerListAdapter adapter = new ServerListAdapter(this.serverList, this);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
