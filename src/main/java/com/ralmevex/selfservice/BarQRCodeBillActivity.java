/*
 * Shows a bill as a barcode or QR code built from the account number, bill number and amount
 * passed in the intent, with the three values also shown as text. The CODE_MODE extra chooses QR
 * or BARCODE; when any of the three values is missing, a no_parameter_inject toast is shown and
 * the screen is closed.
 */
package com.ralmevex.selfservice;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Objects;

public class BarQRCodeBillActivity extends AppCompatActivity {

    private static final String CODE_MODE="CODE_MODE";
    private static final String ACCOUNT_NO="ACCOUNT_NO";

    private static final String BILL_NO="BILL_NO";

    private static final String BILL_AMOUNT="BILL_AMOUNT";

    private String mAccountNo="", mAmount="", mBillNo="";

    private ImageView mImgCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bar_qrcode_bill);

        String code_mode="BARCODE";

        if(getIntent()!=null){

            // A missing extra reads as empty; a missing mode keeps BARCODE.
            mAccountNo = Objects.toString(getIntent().getStringExtra(ACCOUNT_NO), "");
            mBillNo = Objects.toString(getIntent().getStringExtra(BILL_NO), "");
            mAmount = Objects.toString(getIntent().getStringExtra(BILL_AMOUNT), "");
            code_mode= Objects.toString(getIntent().getStringExtra(CODE_MODE), code_mode);

            // finish() only marks the activity to close, so the rest of onCreate still runs with
            // the empty values before it goes away.
            if(mAccountNo.equals("") || mBillNo.equals("") || mAmount.equals("")){

                Toast.makeText(BarQRCodeBillActivity.this, R.string.no_parameter_inject, Toast.LENGTH_LONG).show();
                finish();

            }
        }else{

            Toast.makeText(BarQRCodeBillActivity.this, R.string.no_parameter_inject, Toast.LENGTH_LONG).show();
            finish();
        }


        // Only BARCODE mode sets a title here; QR mode keeps the title the activity already has.
        if(code_mode.equals("BARCODE"))
            setTitle(R.string.bill_barcode);
        mImgCode = findViewById(R.id.img_code);

        TextView tvAccNo = findViewById(R.id.tv_bqr_acc_no);
        TextView tvBillNo = findViewById(R.id.tv_bqr_bill_no);
        TextView tvAmount = findViewById(R.id.tv_bqr_amount);

        tvAccNo.setText(mAccountNo);
        tvBillNo.setText(mBillNo);
        tvAmount.setText(mAmount);

        //code content: account no;bill no;amount without the decimal point
        String codeInput = mAccountNo +";"+mBillNo+";"+mAmount.replace(".", "");

        // For example, account 12345678901234, bill B001 and amount 12.50 encode as
        // 12345678901234;B001;1250, the same three-part layout that BarcodeReaderActivity splits
        // on ';'.
        generateImageCode(code_mode, codeInput);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void generateImageCode(String pcCodeMode, String codeInput){

        if(codeInput!=null) {
            BitMatrix bit;
            // CODE_128 at 700 by 150 pixels is used for any mode other than QR or BARCODE.
            BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
            int codeWidth = 700;
            int codeHeight = 150;
            switch (pcCodeMode) {
                case "QR":
                    barcodeFormat = BarcodeFormat.QR_CODE;
                    codeWidth = 500;
                    codeHeight = 500;
                    break;
                case "BARCODE" :
                    barcodeFormat = BarcodeFormat.CODE_128;
                    // BARCODE takes its width from the image view's measured width-and-state
                    // value, which depends on whether the view has been measured when this runs
                    // from onCreate.
                    codeWidth = mImgCode.getMeasuredWidthAndState();
                    codeHeight = 100;
                    break;
            }
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            try {
                bit = multiFormatWriter.encode(codeInput, barcodeFormat, codeWidth,codeHeight);
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitMap = barcodeEncoder.createBitmap(bit);
                mImgCode.setImageBitmap(bitMap);
            } catch (WriterException e){
                // On an encoding failure the error is reported and logged, and the image view is
                // left empty.
                Sentry.captureException(e);
                SentryLogcatAdapter.e("SelfSvc", "Error in generating barcode/QR code image");
            }
        }
    }
}
