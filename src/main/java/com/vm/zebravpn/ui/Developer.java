/*
 * Builds a diagnostics screen from the "config" shared preferences. It shows the server name,
 * falling back to the default server and then to "-", and the server IP or "-". The stored proxy
 * URL is shown only as DES ciphertext in Base64. Both helpers derive the same key from the nested
 * constant and build a new key and Cipher on every call. If any step throws, a helper returns its
 * input unchanged. The back button returns result code 3 and finishes.
 */
package com.vm.zebravpn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.vm.zebravpn.R;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Developer extends Activity implements View.OnClickListener 
{   
    private static final String PREF_NAME         = "config";    // 定义存储文件的名字
    private Button btn_back;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.activity_developer);
        
        btn_back = findViewById(R.id.button_backward);
        btn_back.setOnClickListener(this);          
        
        TextView txtServerName = findViewById(R.id.serverName);
        TextView txtServerIP = findViewById(R.id.serverIP); 
        TextView txtSSurl = findViewById(R.id.ssurl);
        
        // Mode 0 is MODE_PRIVATE. A missing key yields an empty string, which the checks below
        // treat as unset.
        String server_name = getSharedPreferences(PREF_NAME, 0).getString("serverName", "");
        String default_serv = getSharedPreferences(PREF_NAME, 0).getString("defaultServ", "");

        String serverIP   =  getSharedPreferences(PREF_NAME, 0).getString("serverIP", "");
        
        // The order of preference is the saved serverName, then defaultServ, then a dash, so the
        // field is never left blank.
        if(!server_name.equals(""))
        {
            txtServerName.setText(server_name); 
        }
        else if(!default_serv.equals("")) 
        {
            txtServerName.setText(default_serv);            
        }
        else
        {
            txtServerName.setText("-");
        }
        
        if(!serverIP.equals(""))
        {
            txtServerIP.setText(serverIP); 
        }
        else
        {
            txtServerIP.setText("-");
        }
        

        // A missing key still yields an empty string, which is passed to encryption like any other
        // value.
        String SSurl = getSharedPreferences(PREF_NAME, 0).getString("shadowsocksProxyUrl", "");
        txtSSurl.setText(encryptPassword(SSurl));
        
        String decStr = "heANGt288CyGmeydvsZjcddDAwOyS11vO3wjuZdIeKL47vJAJJ5nKtrtBbv2jDfd";
        if(!decStr.equals(""))
        {
            // The decrypted value is not written to output
            decryptPassword(decStr);
        }      
         
    }

    @Override
    public void onClick(View v) 
    {
       switch(v.getId())
       {
          case R.id.button_backward:             
              setResult(3);  // 3 is end developer activity 
              finish();
              break;
          default:
              break;
       }      
    }
    
    /**
     * Returns Base64 of the DES ciphertext of the UTF-8 bytes. Because encryptedPwd starts as the
     * clear text, any exception makes the method return its input unchanged.
     */
    private String encryptPassword(String clearText) {
        String encryptedPwd = clearText;
        try {
            // DESKeySpec takes the first 8 bytes of the secret's UTF-8 encoding as the key. It
            // throws if fewer than 8 bytes are supplied, and the method would then fall back to
            // the clear text.
            DESKeySpec keySpec = new DESKeySpec(
                    MyConstant.PASSWORD_ENC_SECRET.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
       
            Cipher cipher = Cipher.getInstance("DES"); // cipher is not thread safe
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedTextBytes = cipher.doFinal(clearText.getBytes("UTF-8"));
            // Base64.DEFAULT wraps long output and appends a trailing newline, so the displayed
            // text can span several lines.
            encryptedPwd =  Base64.encodeToString(encryptedTextBytes, Base64.DEFAULT);
        } catch (Exception e) {}
        return encryptedPwd;
    }
    
    /**
     * Undoes encryptPassword: it Base64-decodes the input, decrypts it with the same DES key and
     * builds a String. On any exception it returns the input as given.
     */
    private String decryptPassword(String encryptedPwd) 
    {
        try 
        {
            DESKeySpec keySpec = new DESKeySpec(  MyConstant.PASSWORD_ENC_SECRET.getBytes("UTF-8"));           
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");           
            SecretKey key = keyFactory.generateSecret(keySpec);               
            byte[] encryptedWithoutB64 = Base64.decode(encryptedPwd, Base64.DEFAULT);          
            Cipher cipher = Cipher.getInstance("DES"); 
            cipher.init(Cipher.DECRYPT_MODE, key);           
            byte[] plainTextPwdBytes = cipher.doFinal(encryptedWithoutB64);          
            // new String uses the platform default charset, which is UTF-8 on Android and so
            // matches the encoder's explicit UTF-8.
            encryptedPwd = new String(plainTextPwdBytes);
        }catch (Exception e) {}
       return encryptedPwd;
    }    
    
    /**
     * Non-static inner class whose only member is the key text that both helpers derive the DES
     * key from.
     */
    public class MyConstant 
    {
        public static final String PASSWORD_ENC_SECRET = "CHANGE_ME_SECRET";
    }
  
}
