/*
 * Shows the system message list. onCreate sets the list up for load-more only, resets the stored
 * "system" count to 0, registers a loading action and a deletion action with TBActionManager, and
 * runs the loader for the first batch. Each later load-more runs the same loader again. Confirming
 * the delete dialog runs the deletion action, and both actions share the one adapter.
 */
package me.branelia.center.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import me.branelia.R;
import me.branelia.action.TBActionManager;
import me.branelia.bo.activity.TBBoActivity;
import me.branelia.center.action.TBSysMsgAction;
import me.branelia.center.action.TBSysMsgDeleteAction;
import me.branelia.core.TBActivity;
import me.branelia.util.TBListViewListener;
import me.branelia.waterfall.TBListView;

public class TBSysListActivity extends TBActivity implements OnClickListener,TBListViewListener{
    private ImageView back;
    private TextView mTitle;
    private String fileName;
    private TBListView mList;
    private TBSysMsgAdapter mAdapter;
    private ImageView mDeleteMsg;
    /**
     * Starts this screen with a plain explicit intent that carries no extras.
     */
    public static void interActivity(Activity context){
        Intent intent = new Intent(context,TBSysListActivity.class);
        context.startActivity(intent);
    }
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.branelia_list);
        MobclickAgent.onEvent(this, "message_sys");
        back=(ImageView)findViewById(R.id.back);
        mTitle=(TextView)findViewById(R.id.title);
        mDeleteMsg=(ImageView)findViewById(R.id.sys_msg_delete);
        mList=(TBListView) findViewById(R.id.list);
        // Pull-to-refresh is off and load-more is on, so onTBListLoadMore is the only paging path
        // from the list.
        mList.setPullRefreshEnable(false);
        mList.setPullLoadEnable(true);
        mList.setXListViewListener(this);
        back.setOnClickListener(this);
        mDeleteMsg.setOnClickListener(this);
        mDeleteMsg.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.branelia_group);
        mAdapter=new TBSysMsgAdapter(this);
        mList.setAdapter(mAdapter);
        // Resets the count kept under "system" in the inherited mUserInfoShare each time this
        // screen is created.
        mUserInfoShare.edit().putInt("system", 0).commit();
        // Both actions are registered before run is called. The keys used here must match the
        // strings passed to run in onClick and onTBListLoadMore, or those calls will not reach
        // these actions.
        TBActionManager.getInstance().add("list_delete_sys", new TBSysMsgDeleteAction(this,mAdapter));
        TBActionManager.getInstance().add("list_sys_msg", new TBSysMsgAction(this,mList,mAdapter));
        TBActionManager.getInstance().run("list_sys_msg");
    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.back:
            this.finish();
            break;
        // Opens TBBoActivity when the click comes from a view with id even_iv_bo.
        case R.id.even_iv_bo:
            TBBoActivity.interActivity(this);
            break;
        case R.id.sys_msg_delete:
            // Deletion runs only after the user confirms; the negative button just dismisses the
            // dialog.
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage(R.string.sys_msg_delete);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TBActionManager.getInstance().run("list_delete_sys");
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            break;
        }
    }
    @Override
    public void onTBListRefresh() {
        
    }
    @Override
    public void onTBListLoadMore() {
        TBActionManager.getInstance().run("list_sys_msg");
    }
}
