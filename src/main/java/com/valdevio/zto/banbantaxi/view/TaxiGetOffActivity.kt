/*
 * Shows the screen that follows a finished taxi ride, with the trip's receipt summary, the
 * driver's photo and a prompt to rate the driver. onCreate reads callHistoryId and driverId from
 * the launching intent, inflates the binding and asks ApiClient for the receipt of that call. The
 * response is parsed into a Reservation and handed to bindUsageRecord, which fills the date and
 * receipt area and then calls bindDriverInfo for the driver section. A failed request or parse
 * binds null instead, which leaves those fields blank or generic. Back and the skip button both
 * open a confirmation dialog, while the rating button hands off to EvaluationActivity and closes
 * this screen.
 */
package com.valdevio.zto.banbantaxi.view

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.appsflyer.AppsFlyerLib
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.valdevio.zto.banbantaxi.R
import com.valdevio.zto.banbantaxi.api.ApiClient
import com.valdevio.zto.banbantaxi.api.ApiListener
import com.valdevio.zto.banbantaxi.binding.TaxiGetOffBinding
import com.valdevio.zto.banbantaxi.model.Reservation
import com.valdevio.zto.banbantaxi.model2.PaymentMethod
import com.valdevio.zto.banbantaxi.util.AppStatus
import com.valdevio.zto.banbantaxi.util.AppUtil
import com.valdevio.zto.banbantaxi.util.ApiUrls
import com.valdevio.zto.banbantaxi.util.CustomDialog
import com.valdevio.zto.banbantaxi.util.AppPreferences
import com.valdevio.zto.banbantaxi.util.Logger
import com.valdevio.zto.banbantaxi.util.UiComponents
import org.json.JSONObject
import java.text.SimpleDateFormat

class TaxiGetOffActivity : AppCompatActivity() {

    private lateinit var binding: TaxiGetOffBinding

    private val tag = "TaxiGetOffActivity"

    // 영수증 정보
    private var usageRecord : Reservation? = null
    /**
     * Both formatters use the device's default locale, so the weekday name under E follows the
     * phone's language.
     */
    private val dateFormat = SimpleDateFormat("MM/dd (E)")  // 날짜
    private val timeFormat = SimpleDateFormat("HH:mm")      // 시간
    private val tracker = AppUtil()

    /**
     * Both ids stay -1 when the intent lacks the matching extra, and that -1 is then formatted
     * into the receipt URL or the driver image URL.
     */
    private var callHistoryId = -1
    private var driverId = -1


    /**
     * 사용 레코드 정보 가져오기
     */
    private fun requestCallHistoryUsageRecords() {

        // The call id is put into the receipt URL template here, so callHistoryId must already be
        // read from the intent.
        val url = java.lang.String.format(ApiUrls.RECEIPT_BY_CALL_ID, callHistoryId)

        ApiClient.getInstance().get(
                url,
                90002,
                object : ApiListener {
                    override fun onError(errorCode: Int, subCode: Int, message: String?, title: String?) {
                        Logger.logWithPosition(tag, "getCallHistoryIdUsageRecords", errorCode, subCode, message, title)
                        // An error binds null, which clears the date and description and shows the
                        // generic call label and message in bindDriverInfo.
                        bindUsageRecord(null)
                    }

                    override fun onSuccess(response: String) {
                        try {
                            // A malformed body or a failure in the Reservation constructor lands
                            // in the catch below, giving the same empty layout as a network error.
                            val jsonObject = JSONObject(response)
                            val record = Reservation(jsonObject)

                            usageRecord = record
                            val appPreferences = AppPreferences.getInstance(this@TaxiGetOffActivity)
                            // The reservation id of the last receipt loaded is kept in
                            // preferences.
                            appPreferences.latestReceiptId = record.reservationId

                            // 바인딩
                            bindUsageRecord(record)
                        }
                        catch (e: Exception) {
                            Logger.logException(tag, "getCallHistoryIdUsageRecords", e)
                            bindUsageRecord(null)
                        }
                    }
                }
                , this
        )
    }

    // 아무 동작 없이 팝업만 닫음
    private object NoOpClickListener : DialogInterface.OnClickListener {
        /**
         * Does nothing of its own, so choosing this button keeps the user on this screen.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {

        }
    }

    // 기사님 평가를 나중에 할지 묻는 팝업
    private fun showEvaluationLaterDialog() {
        // Showing a dialog from an activity that is already finishing can fail, so the dialog is
        // skipped then.
        if (isFinishing) return

        val builder = CustomDialog.Builder(this, R.style.KNTDialogStyle)
        builder.setMessage(R.string.taxi_get_off_driver_evaluation_later_popup_body)
        builder.setTitle(R.string.taxi_get_off_driver_evaluation_later_popup_title)

        builder.setNeutralButton(R.string.taxi_get_off_driver_evaluation_later_popup_now_btn_label, NoOpClickListener)  // 돌아가기

        builder.setPositiveButton(R.string.taxi_get_off_driver_evaluation_later_popup_later_btn_label,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {

                        var appPreferences = AppPreferences.getInstance(this@TaxiGetOffActivity)
                        appPreferences.doneEvaluation = true    // 평가 완료

                        // Calls the inherited back handling directly, because the overridden
                        // onBackPressed would just open this dialog again instead of leaving.
                        super@TaxiGetOffActivity.onBackPressed()
                    }
                })

        // 경고창을 화면에 표시
        val dialog1 = builder.create()
        dialog1.show()
    }

    // 기사님 정보 및 평가 요청 문구 표시
    fun bindDriverInfo(reservation: Reservation?) {

        // Null arrives here when the receipt request failed or could not be parsed.
        if ( reservation != null ) {

            // 결제 방식
            val label = when (reservation.payMethod) {
                // Only CREDIT_CARD gets the automatic-payment label; every other method, DIRECT
                // included, is shown as paid on site.
                PaymentMethod.CREDIT_CARD -> "자동결제"
                else -> "현장결제"
            }

            val callOptionLabel = reservation.callOptionLabel


            // For example, a call option label of X paid by card is shown as X(자동결제).
            binding.callOptionText.text = "${callOptionLabel}(${label})"

            // 평가 요청 메시지
            binding.evaluationMessageText.text = reservation.driverName + " " + getString(R.string.taxi_get_off_driver_evaluation_default_message)

            // 운행했던 기사님 이미지
            val url = java.lang.String.format(ApiUrls.DRIVER_IMAGE_URL, driverId)

            Glide.with(this)        // Context or Activity or Fragment
                .load(url)           // Load from url
                .placeholder(R.drawable.ic_default_driver_shadow)
                .transform(CenterCrop(), RoundedCorners(38))
                .into(binding.driverImage)     // Imageview target.
        }
        else {
            // Without a reservation the label is the app name followed by 호출, and the photo keeps
            // whatever the layout shows.
            val label = "${getString(R.string.app_name)} 호출"

            binding.callOptionText.text = label

            // 평가 요청 메시지
            binding.evaluationMessageText.text = getString(R.string.taxi_get_off_driver_evaluation_default_message)

            // 기사님 사진은 안보임.
        }
    }

    // 영수증 정보 표시
    fun bindUsageRecord(reservation: Reservation?) {

        if (reservation != null) {

            // regDate gives the date, and the start and end timestamps give the time range, e.g.
            // 03/15 (Fri) 14:05 - 14:32.
            val receiptDate = dateFormat.format(reservation.regDate)    // 사용일자
            val startTime = timeFormat.format(reservation.startTimestamp)
            val endTime = timeFormat.format(reservation.endTimestamp)
            val receiptTime = String.format("%s - %s", startTime, endTime)

            binding.receiptDateLabelText.text = receiptDate + " " + receiptTime

            val receiptLabel : String

            // Non-DIRECT payments show the first-passenger text and hide the receipt button only
            // when both checks below hold; otherwise the description is blank and the button
            // shows. DIRECT payments get the direct-payment text and no button.
            if (reservation.payMethod != PaymentMethod.DIRECT) {
                if (AppStatus.getInstance(this).isFirstDrivingOccured()) {
                    if (AppPreferences.getInstance(this).latestShowReceipt) {

                        receiptLabel = getString(R.string.taxi_get_off_receipt_desc_first_passenger)
                        binding.receiptDescText.text = receiptLabel
                        binding.receiptButton.visibility = View.GONE
                        bindDriverInfo(reservation)
                        // Because this return skips the bindDriverInfo call at the end, the driver
                        // section is bound just above.
                        return     // 나머지 코드는 실행 안됨.
                    }
                }

                binding.receiptDescText.text = ""
                binding.receiptButton.visibility = View.VISIBLE
            }
            else {
                // 직접결제
                binding.receiptDescText.text = getString(R.string.taxi_get_off_receipt_desc_direct_payment)
                binding.receiptButton.visibility = View.GONE
            }
        }
        else {
            // 빈칸으로 둠
            binding.receiptDateLabelText.text = ""

            // The receipt button's visibility is not changed on this path, so it stays as the
            // layout defines it.
            binding.receiptDescText.text = ""
        }


        // 하단 기사님 인적사항 및 문구
        bindDriverInfo(reservation)
    }

    override fun onBackPressed() {
        // Back is logged to both trackers, then only opens the confirmation dialog rather than
        // leaving the screen.
        this.tracker.logEvent(this, "NEW_RATING_AOSBACK")
        AppsFlyerLib.getInstance().trackEvent(this, "NEW_RATING_AOSBACK", null)

        showEvaluationLaterDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var actionBar = supportActionBar
        // The !! throws if the activity's theme provides no action bar.
        actionBar!!.hide()
        UiComponents.setStatusBarColor(this, R.color.white)

        // The binding must exist before the request below, since both callbacks write to its
        // views.
        binding = TaxiGetOffBinding.inflate(layoutInflater)     // 뷰바인딩
        val view = binding.getRoot()    // 바인딩한 뷰를 화면에 표시
        setContentView(view)

        if (intent.hasExtra("callHistoryId")) {
            // The cast needs the extra to be stored as an Int; any other type throws
            // ClassCastException.
            callHistoryId = (intent.getSerializableExtra("callHistoryId") as Int)
            Logger.logDebugMessage(tag, "onCreate: " + "callhistoryId = " + callHistoryId)
        }

        if (intent.hasExtra("driverId")) {
            driverId = (intent.getSerializableExtra("driverId") as Int)
            Logger.logDebugMessage(tag, "onCreate: " + "driverId = " + driverId)
        }



        // Runs after both ids are read, because the receipt URL and the driver photo both use
        // them.
        requestCallHistoryUsageRecords()

        // 나중에 하기
        binding.skipButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tracker.logEvent(this@TaxiGetOffActivity, "NEXT_TIME")
                AppsFlyerLib.getInstance().trackEvent(this@TaxiGetOffActivity, "NEXT_TIME", null)
                showEvaluationLaterDialog()
            }
        })

        // 영수증 확인
        binding.receiptButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tracker.logEvent(this@TaxiGetOffActivity, "CHECK_RECEIPT")
                AppsFlyerLib.getInstance().trackEvent(this@TaxiGetOffActivity, "CHECK_RECEIPT", null)
                var to = Intent()
                // The id is passed on as a Long, unlike the Int this screen reads.
                to.putExtra("callHistoryId", callHistoryId.toLong())
                to.setClass(this@TaxiGetOffActivity, ReceiptActivity::class.java)
                startActivity(to)
            }
        })

        // 기사님 평가하러가기
        binding.driverEvaluationButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                tracker.logEvent(this@TaxiGetOffActivity, "GO_RATING")
                AppsFlyerLib.getInstance().trackEvent(this@TaxiGetOffActivity, "GO_RATING", null)
                val intent = Intent()
                intent.setClass(this@TaxiGetOffActivity, EvaluationActivity::class.java)
                // The flag tells EvaluationActivity that it was opened from this screen.
                intent.putExtra("fromTaxiGetOff", true)
                startActivity(intent)

                // 평가 화면으로 보낸 뒤 종료
                finish()
            }
        })

        // Runs on every onCreate, so a recreated activity logs the screen view again.
        this.tracker.logEvent(this, "NEW_RATING")
        AppsFlyerLib.getInstance().trackEvent(this, "NEW_RATING", null)



    }
}
