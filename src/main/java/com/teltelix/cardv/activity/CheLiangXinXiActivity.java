/*
 * Vehicle information form with five text fields, a return button, a title and a submit button,
 * all handled through one click listener. The return button and the title close the screen. Submit
 * reads the fields and opens MainSlidingDrawerActivity with the resources fragment selected
 * through the "fragment" extra.
 */
package com.teltelix.cardv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.fragment.LeftSlidingMenuFragment;

/**
 * The activity is its own listener, and onClick picks the action by comparing the clicked view
 * with the stored fields.
 */
public class CheLiangXinXiActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton ibtn_return;
    private TextView tv_title;
    private EditText chexing,gm4S,phos,jihao,tele;
    private Button bnt_xz;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cheliangxinxi);
        init();
    }

    public void init(){
        ibtn_return = (ImageButton)findViewById(R.id.ibtn_return);
        tv_title = (TextView)findViewById(R.id.tv_title);
        chexing = (EditText)findViewById(R.id.chexing);
        gm4S = (EditText)findViewById(R.id.gm4S);
        phos = (EditText)findViewById(R.id.phos);
        jihao = (EditText)findViewById(R.id.jihao);
        tele = (EditText)findViewById(R.id.tele);
        bnt_xz = (Button)findViewById(R.id.bnt_xz);

        ibtn_return.setOnClickListener(this);
        tv_title.setOnClickListener(this);
        bnt_xz.setOnClickListener(this);      
        
    }
    

    @Override
    public void onClick(View v) {
        // The return button and the title both finish the activity.
        if (v==ibtn_return){
            finish();
        }
        if (v==tv_title){
            finish();
        }
        // Submit shows a toast and opens the camera's resources page. This activity stays open
        // underneath.
        if (v==bnt_xz){
            String che = chexing.getText().toString();
            String gm = gm4S.getText().toString();
            String pho =  phos.getText().toString();
            String ji = jihao.getText().toString();
            String te= tele.getText().toString();
            Toast.makeText(CheLiangXinXiActivity.this, "跳转到添加记录仪连接",Toast.LENGTH_LONG).show();
            Intent in = new Intent(this, MainSlidingDrawerActivity.class);
            // The "fragment" extra tells MainSlidingDrawerActivity which page to show first.
            in.putExtra("fragment", LeftSlidingMenuFragment.RES_FRAGMENT); // 页面资源
            startActivity(in);

        }

    }

}
