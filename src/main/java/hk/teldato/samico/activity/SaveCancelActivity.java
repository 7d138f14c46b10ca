package hk.teldato.samico.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;

import hk.teldato.samicolib.R;

/**
 * Base of the editing activities whose action bar has save and cancel: save calls save(), cancel
 * and back call confirmCancel(). That asks before leaving with RESULT_CANCELED; an activity that
 * hosts an editing fragment hands both to the fragment instead.
 */
public abstract class SaveCancelActivity extends BaseActionBarActivity {

	public abstract void save();

	public void confirmCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_cancel_edit)
		.setCancelable(false)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save, menu);
		getMenuInflater().inflate(R.menu.cancel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			// save() itself decides whether and how to finish.
			save();
		} else if (item.getItemId() == R.id.menu_cancel) {
			confirmCancel();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Does not call super, so back never leaves without confirmCancel().
		confirmCancel();
	}
}
