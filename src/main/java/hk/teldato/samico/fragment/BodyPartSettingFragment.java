/*
 * Shows the current user's body parts in a drag-to-reorder list, opens a part in
 * BodyPartEditActivity when its row is tapped, and deletes editable parts from a long-press menu
 * after confirmation. showBodyParts loads the list from Model and installs a new adapter as both
 * the list adapter and the drag data source, so the fragment's bodyParts and the adapter's parts
 * are one list object. Edits use request code 1, and only a RESULT_OK return for that code reloads
 * the list. save and confirmCancel are called from outside and both finish the host activity.
 */
package hk.teldato.samico.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import hk.teldato.samico.activity.BodyPartEditActivity;
import hk.teldato.samico.database.model.BodyPart;
import hk.teldato.samico.model.Model;
import hk.teldato.samicolib.R;
import hk.teldato.view.DynamicListView;

import java.util.HashMap;
import java.util.List;

public class BodyPartSettingFragment extends Fragment {

    /**
     * Replaced on every showBodyParts call and shared by reference with the current adapter, so
     * removals and reorder saves here act on the same rows the list shows.
     */
    private List<BodyPart> bodyParts;

    DynamicListView listView;
    private BodyPartListAdapter adapter;

    public BodyPartSettingFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_bodypart_setting, container, false);

        listView = (DynamicListView) view.findViewById(R.id.body_part_list);
        // The row position, not a record id, is sent as BODY_PART; request code 1 is the one
        // onActivityResult checks before reloading.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BodyPartEditActivity.class);
                intent.putExtra("BODY_PART", position);
                intent.putExtra("isAdd", false);
                startActivityForResult(intent, 1);
            }
        });
        // Must run after listView is assigned, because it sets the adapter and data source on it.
        showBodyParts();
        listView.setReorderListener(new DynamicListView.ReorderListener() {
            @Override
            public void onReorderStart() {
            }

            @Override
            public void onReorderFinish() {
                // Orders are rewritten from 1 by list position, and every part is saved even if
                // unmoved; for example, dragging the third row to the top gives it order 1 and the
                // two rows above it orders 2 and 3.
                for (int i=0; i<bodyParts.size();i++) {
                    BodyPart part = bodyParts.get(i);
                    part.setOrder(i + 1);
                    part.save();
                }
            }
        });
        // Enables the long-press menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(listView);
        return view;
    }

    /**
     * Builds a click listener that opens the editor for a fixed position, with the same extras and
     * request code as the row click above.
     */
    private View.OnClickListener viewOnClickListener(final int number) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), BodyPartEditActivity.class);
                intent.putExtra("BODY_PART", number);
                intent.putExtra("isAdd", false);
                startActivityForResult(intent, 1);
            }
        };
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        BodyPart part = (BodyPart) adapter.getItem(info.position);
        // A part that is not editable gets a toast and no menu items, so no delete can be chosen
        // for it.
        if (!part.isEditable()) {
            Toast.makeText(getActivity(), "Chest, Waist, Hip cannot be deleted", Toast.LENGTH_LONG).show();
        } else {
            String title =  ((BodyPart)adapter.getItem(info.position)).getName();
            menu.setHeaderTitle(title);
            menu.add(Menu.NONE, R.id.item_delete, Menu.NONE, "Delete");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean result = false;
        // Only the delete item is handled; any other item returns false so it is left to other
        // handlers.
        if (item.getItemId() == R.id.item_delete) {
            // The value passed on is the adapter position of the long-pressed row.
            int itemNumber = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            showDeleteBodyPartRecordDialog(itemNumber);
            result = true;
        }

        return result;
    }

    private void showDeleteBodyPartRecordDialog(final int itemNumber) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_record)
                .setMessage(R.string.delete_record_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // itemNumber indexes bodyParts, the adapter's own list, so the record is
                        // deleted first and then the same row is removed and the list redrawn.
                        BodyPart part = bodyParts.get(itemNumber);
                        part.delete();
                        bodyParts.remove(itemNumber);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or any other request code leaves the current list as it is.
        if (requestCode == 1 && resultCode == FragmentActivity.RESULT_OK) {
            showBodyParts();
        }
    }

    /** Loads the current user's parts and puts them on the list. */
    private void showBodyParts() {
        // A new adapter is built on every load, which also rebuilds its id map from the fresh
        // list.
        bodyParts = Model.getInstance().getCurrentUser().bodyParts();
        adapter = new BodyPartListAdapter(bodyParts);
        listView.setAdapter(adapter);
        listView.setDatasource(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends ALERT_SETTINGS_SAVED through LocalBroadcastManager, so only receivers registered in
     * this app's process hear it.
     */
    private void broadCastSettingSaved() {
        Intent intent = new Intent("ALERT_SETTINGS_SAVED");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Announces the save and then closes the host activity; no body part is written here, as
     * reorders and deletes are saved when they happen.
     */
    public void save() {
        broadCastSettingSaved();
        getActivity().finish();
    }

    public void confirmCancel() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed by back or outside touch; OK finishes the activity with
        // RESULT_CANCELED, while Cancel only closes the dialog.
        builder.setMessage(R.string.confirm_cancel_edit)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        getActivity().setResult(FragmentActivity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        builder.show();
    }

    /**
     * Serves rows to DynamicListView and also exposes its list through getDataList for drag
     * reordering.
     */
    private class BodyPartListAdapter extends BaseAdapter implements DynamicListView.DynamicListViewDataSource {

        List<BodyPart> parts;
        final int INVALID_ID = -1;

        private BodyPartListAdapter(List<BodyPart> parts) {
            this.parts = parts;

            // Each part is mapped to its index at construction, so a row's id is tied to the part
            // object rather than its current position.
            mIdMap = new HashMap<Object, Integer>();
            for (int i = 0; i < parts.size(); ++i) {
                BodyPart part = parts.get(i);
                mIdMap.put(part, i);
            }
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids are reported only on API levels below KITKAT_WATCH.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH;
        }

        @Override
        public int getCount() {
            return parts.size();
        }

        @Override
        public Object getItem(int position) {
            return parts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions outside the map's range return INVALID_ID (-1) instead of throwing.
            if (position < 0 || position >= mIdMap.size()) {
                return INVALID_ID;
            }
            Object item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // A recycled row view is reused; only a missing one is inflated.
            if (view == null) {
                view = inflater.inflate(R.layout.cell_body_parts, viewGroup, false);
            }

            TextView tv = (TextView) view.findViewById(R.id.body_part_name);
            tv.setText(parts.get(position).getName());
            ImageView btn = (ImageView)view.findViewById(R.id.body_part_reorder);
            // Pressing the reorder handle starts a drag for this row with the first pointer's id;
            // returning false lets the touch continue to other handlers.
            btn.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction())
                    {
                        case MotionEvent.ACTION_DOWN: {
                            // Get the pointer ID
                            listView.startReorderWithItemAtPosition(position, motionEvent.getPointerId(0));
                            break;
                        }
                    }
                    return false;
                }
            });
            return view;
        }

        HashMap<Object, Integer> mIdMap;

        @Override
        public List getDataList() {
            return parts;
        }
    }
}
