package com.zalrolix.wrenda.workflow.pages.myprojects;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

/**
 * Renames a book: an in-progress book locally, a purchased one on the server. The new name goes
 * back as "NewBookName".
 */
public class WDMyProjectsRenameActivity extends FBYActivity {

    private EditText nameEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NavigationHelper.CommonSetActionbarIcon(this);
        setContentView(R.layout.activity_myprojects_rename);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CountryLocale.getString(R.string.TXT_RENAME));

        nameEdit = (EditText) findViewById(R.id.book_rename);
        nameEdit.setText(getIntent().getStringExtra("BookName"));
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rename(nameEdit.getText().toString().trim());
            }
        });
    }

    private void rename(final String newName) {
        if (TextUtils.isEmpty(newName)) {
            return;
        }
        if ("InProgress".equalsIgnoreCase(getIntent().getStringExtra("BookMode"))) {
            PhotoBookManager.getInstance().updatePhotoBookName(getIntent().getStringExtra("BookUID"), newName);
            done(newName);
        } else {
            PhotoBookAPI.getsInstance().booksRename(getIntent().getStringExtra("BookVersion"), newName, new PhotoBookAPI.APICallBack() {
                @Override
                public void onSuccess(JSONObject object) {
                    done(newName);
                }

                @Override
                public void onFailed(JSONObject object) {
                    SafeToast.makeText(WDMyProjectsRenameActivity.this, object == null ? "" : object.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void done(String newName) {
        Intent data = new Intent();
        data.putExtra("NewBookName", newName);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void release() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
