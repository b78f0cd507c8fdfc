/*
 * Shows a contact information screen with no title bar. The back button is the only click it
 * handles: it reports result code 3 to the caller and closes the screen.
 */
package com.vm.zebravpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.vm.zebravpn.R;

public class ContactInfoActivity extends Activity implements View.OnClickListener 
{
    private Button btn_back;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This must run before setContentView, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.contact_info);
        btn_back = findViewById(R.id.button_backward);
        btn_back.setOnClickListener(this); 
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.button_backward:
		    setResult(3);  // 3 is end contact_info activity 
		    finish();
		    break;
		default:
			break;
		}		
	}
}
