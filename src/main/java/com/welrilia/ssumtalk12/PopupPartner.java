/*
 * Shows a partner advertisement whose image is picked at random and whose link is chosen by the
 * TYPE extra. Tapping the image opens the link in an ACTION_VIEW activity and closes the popup;
 * the close button only closes it.
 */
package com.welrilia.ssumtalk12;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.welrilia.common.MLog;

import java.util.Random;

// 제휴사 광고 팝업 화면을 보여주는 액티비티 
public class PopupPartner extends Activity{

    Button btnClose;
    ImageView imgPartner;
    String []strPartnerUrl = new String[10];
    int type = 0;
    String Url;
    /**
     * Read from the LOVEWER extra and only logged.
     */
    int lovewer = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_partner);

        Intent get = getIntent();

        type = get.getIntExtra("TYPE",0);
        lovewer = get.getIntExtra("LOVEWER",0);
        
        MLog.e("test", "get lovewer-->" + lovewer);
        
        init();
    }

    
    private void init(){
    	imgPartner = (ImageView)findViewById(R.id.img_partner);
   	   imgPartner.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
           	Intent in = new Intent(Intent.ACTION_VIEW);
           	// Url is set in init below when the screen is created, so it holds the chosen link by
           	// the time of any tap.
           	Uri u = Uri.parse(Url);
           	in.setData(u);
           	startActivity(in);
           	PopupPartner.this.finish();
           }
       });
   	   btnClose = (Button)findViewById(R.id.btn_popup_close);
   	   btnClose.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
           	PopupPartner.this.finish();
           }
       });
   	  // The loop draws three times, but only the last draw is kept, so data is 0, 1 or 2.
   	  Random random = new Random();
      int data= 0;
      // TYPE values 0, 1, 3 and 5 use the first link set and image set, and 2 and 4 use the
      // second; any other value sets neither Url nor an image.
      if(type==0 || type==1 || type ==3 || type==5)
      {
   	   for(int i=0;i<3;i++){
       	data = random.nextInt(3);
   		}
   	if(type==0)Url = "http://partner.dating-a.example/?p_id=PARTNER_ID_1&ad_code=m_intro";
   	else if(type==1)Url = "http://partner.dating-a.example/?p_id=PARTNER_ID_2&ad_code=m_intro";
   	else if(type==3)Url = "http://partner.dating-a.example/?p_id=PARTNER_ID_1&ad_code=m_intro";
   	else Url = "http://partner.dating-a.example/?p_id=PARTNER_ID_1&ad_code=m_intro";
   	
	   	if(data==0)
	   		imgPartner.setImageResource(R.drawable.lovewar1);
	   	else if(data==1)
	   	  imgPartner.setImageResource(R.drawable.lovewar2);
	   	else
	   	  imgPartner.setImageResource(R.drawable.lovewar3);
      }
      else if(type==2  || type ==4)
      {
   	   for(int i=0;i<3;i++){
       	data = random.nextInt(3);
   		}
   	if(type==2)Url = "http://dating-b.example/?pid=PARTNER_ID_2&type=2";
   	else Url ="http://dating-b.example/?pid=PARTNER_ID_1&type=2";
   	
   	  // Draws 0 and 2 share the first image, so it appears for two of the three possible values.
   	  if(data==0 || data==2)
   		  imgPartner.setImageResource(R.drawable.somehaeyo1);
   	  else
   	  	  imgPartner.setImageResource(R.drawable.somehaeyo2);
      }
   
    }
    
 
}
