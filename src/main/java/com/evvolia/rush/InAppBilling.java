/*
 * Bridges in-app billing for a Unity game: InitIAB builds an IabHelper and, once setup succeeds,
 * queries the inventory for the SKUs passed as a JSON array. Results, prices, purchases and
 * billing step logs go back to the Unity object through UnitySendMessage. A purchase started by
 * onInAppBuy only finishes when the activity forwards its result through handleActivityResult, and
 * consumeAsync re-queries the inventory and then consumes each owned one-time product. The
 * listeners share mHelper, mInventory and the consuming flag. mInventory is filled only by an
 * inventory query, so requestProduct and getPriceSkuDetails need one to have finished first.
 */
package com.evvolia.rush;

import android.content.Intent;

import com.evvolia.inappbilling.util.IabException;
import com.evvolia.inappbilling.util.IabHelper;
import com.evvolia.inappbilling.util.IabResult;
import com.evvolia.inappbilling.util.Inventory;
import com.evvolia.inappbilling.util.Purchase;
import com.evvolia.inappbilling.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    //--------------------------------------------------------------------------------------------------------------------------------------------- [BillingStep Enum]--------------------------------------------------------------------------------------------------------------------------------------------------
    enum BILLING_STEP
    {
        /**
         * Each step carries a short code that SendBillingStepLog sends as the BillingStep field;
         * NOT_CONSUME_PRODUCT_LIST is logged once for every owned SKU an inventory query finds.
         */
        NOT_CONSUME_PRODUCT_LIST("A0"),
        PURCHASE_SUCCESS("A11"),
        PURCHASE_FAIL("A12"),
        CONSUMPTION_SUCCESS("A31"),
        CONSUMPTION_FAIL("A32"),
        CONSUME("A2");

        final String code;
        BILLING_STEP(String code) {
            this.code = code;
        }

        public String GetCode()
        {
            return code;
        }
    }

    static final String TAG             = "[SRNativeIAB]";
    /**
     * handleActivityResult hands a result to the helper only when it has this request code, so the
     * value passed to launchPurchaseFlow and the one checked there must match.
     */
    static final int RC_REQUEST         = 10001;                                                        // Google Play와의 트랜잭션 요청을 구별하는 데 사용되는 임의의 요청 코드 10001
    static final boolean INIT_IAB       = true;
    static final boolean ALRET_VISIBLE  = false;
    /**
     * Name of the Unity GameObject that receives every message from this class; until InitIAB sets
     * it, DebugLog drops all messages.
     */
    String mUnityObjectName             = null;

    /**
     * Created by InitIAB and set to null by onDestroy. The inventory and consume listeners check
     * for null, so callbacks arriving after disposal do nothing. onInAppBuy, consumeAsync and
     * requestProductAsync use it directly, so they must run after InitIAB.
     */
    IabHelper mHelper;

    //--------------------------------------------------------------------------------------------------------------------------------------------- [Google Payment Data Json to List]--------------------------------------------------------------------------------------------------------------------------------------------------
    private List<String> JsonToList(String jsonData) throws JSONException {
        // Turns JSON array text such as ["gem_100","gem_500"] into a list of element strings;
        // malformed JSON throws JSONException to the caller.
        List<String> list = new ArrayList<String>();

        // List 로 변환
        JSONArray   jsonArray  = new JSONArray(jsonData);

        if( jsonArray != null )
        {
            for(int i=0; i < jsonArray.length(); i++)
            {
                // toString on each element means numbers or nested objects become their JSON text
                // instead of failing, e.g. 5 becomes "5".
                list.add(jsonArray.get(i).toString());
            }
        }

        return list;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [Inventory ]--------------------------------------------------------------------------------------------------------------------------------------------------
    // 일회용 프로덕트 리스트
    Inventory mInventory;

    //--------------------------------------------------------------------------------------------------------------------------------------------- [InitIAB]--------------------------------------------------------------------------------------------------------------------------------------------------
    public void InitIAB( final String unityObjectName, String appId, final String jsonSku, String base64_Pub_key, final boolean enableDebug )
    {
    	// Stored first so DebugLog below can reach Unity; with a null name every log line is
    	// dropped.
    	mUnityObjectName = unityObjectName;
        // 디버그 메세지를 실행할 수 있으며 제거할 수 있습니다.
        DebugLog(TAG, "Creating IAB helper." );

        // IabHelper를 만듭니다.
        mHelper = new IabHelper(UnityPlayer.currentActivity, base64_Pub_key);

        // 디버깅 모드를 켭니다. 운영 등급 앱에서는 설정하지 마십시오. 불필요하게 애플리케이션의 성능이 저하되며 애플리케이션을 보호하는 보안을 노출합니다.
        mHelper.enableDebugLogging(enableDebug);

        // startSetup finishes asynchronously, so the inventory query and the InitComplete message
        // happen only inside this callback.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                DebugLog(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // On setup failure Unity gets InitComplete "false" and no inventory is
                    // queried.
                    complain("Problem setting up in-app billing: " + result);
                    UnitySendMessage("InitComplete", "false");
                    return;
                }
                // Covers the case where onDestroy disposed the helper while setup was still
                // running.
                if (mHelper == null) return;

                // 여기에서 IAB 지원이 있다고 말해도 괜찮습니다
                DebugLog(TAG, "Setup successful. Querying inventory.");

                // A malformed SKU JSON only prints a stack trace, so Unity then receives no
                // InitComplete message at all.
                try {
                    requestProductAsync(jsonSku);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [requestProductAsync]--------------------------------------------------------------------------------------------------------------------------------------------------
    // 재고 조회. 완료되면 스레드를 종료하고 알림을 받게됩니다.
    public void requestProductAsync(String jsonSku) throws JSONException {
        DebugLog(TAG, "[InAppBilling] requestProductAsync Called.");

        // The SKU list asks the query for these products' details in addition to owned purchases;
        // the result arrives in mGotInventoryListener, which also sends InitComplete "true".
        List<String> list = JsonToList(jsonSku);
        DebugLog(TAG, list.toString());
        mHelper.queryInventoryAsync(true, list, mGotInventoryListener);
    }
	
    //--------------------------------------------------------------------------------------------------------------------------------------------- [requestProduct]--------------------------------------------------------------------------------------------------------------------------------------------------
    // 조회된 재고에서 상품별 가격을 모아 Unity로 전달
    public void requestProduct( String productJson) throws JSONException, IabException {
        DebugLog( TAG, "[InAppBilling] requestProduct Called.");

        List<String> list = JsonToList(productJson);

        // Builds an object mapping each SKU to its formatted price, e.g. ["gem_100"] gives
        // {"gem_100":"<price>"}, and sends it to Unity as InAppRequest.
        JSONObject jsObject     = new JSONObject();
        SkuDetails details      = null;
        for(int i=0; i < list.size(); i++)
        {
            // Reads mInventory directly, so an inventory query must have finished. Unlike
            // getSkuDetails below, there is no hasDetails check before the lookup.
            details = mInventory.getSkuDetails( list.get(i) );
            jsObject.put(details.getSku(), details.getPrice());

            DebugLog(TAG, "[InAppBilling] requestProduct " + details.getSku() + "/" + details.getPrice() );
        }

        UnitySendMessage("InAppRequest", jsObject.toString());
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [getPrice]--------------------------------------------------------------------------------------------------------------------------------------------------
// 프로덕트의 가격을 리턴함.
    public String getPriceSkuDetails(String productId) {
        SkuDetails skuDetails = getSkuDetails(productId);

        // Returns an empty string instead of null when the SKU has no details.
        return (null != skuDetails) ? skuDetails.getPrice() : "";
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [GetSkuDetails]--------------------------------------------------------------------------------------------------------------------------------------------------
    SkuDetails getSkuDetails(String productId) {
        SkuDetails skuDetails = null;
        // Needs mInventory from a finished inventory query; the hasDetails check makes an unknown
        // SKU give null plus a log line.
        if (mInventory.hasDetails(productId))
        {
            skuDetails = mInventory.getSkuDetails(productId);
        }
        else
        {
            DebugLog(TAG, "'" + productId + "' has not Details");
        }

        return skuDetails;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [onInAppBuy]--------------------------------------------------------------------------------------------------------------------------------------------------
    // 결제 함수
    public void onInAppBuy(String sku, String developerPayload)
    {
        // Opens the purchase flow; mPurchaseFinishedListener gets the outcome only after
        // MainActivity forwards onActivityResult with RC_REQUEST through handleActivityResult.
        mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [consumeAsync]--------------------------------------------------------------------------------------------------------------------------------------------------
    // 상품이 구매 된 이후에 소비용 함수
    public void consumeAsync(String productID)  {
        List<String> item = new ArrayList<String>();
        // The given product ID is only added to the detail query. mConsumeListener then consumes
        // every owned one-time product in the inventory, not just this one.
        item.add(0, productID);
        DebugLog(TAG, "consumeAsync " + productID);
        mHelper.queryInventoryAsync(true, item, mConsumeListener);
    }

    // 파괴시 Iab Setup 과 Inventory 를 null 처리
    public void onDestroy()
    {
        // 서비스와의 연결을 깔끔하게 끊어 줍니다.
        if (mHelper != null) {
            // Disposing and nulling mHelper makes pending listeners that check it return early.
            mHelper.dispose();
            mHelper = null;
        }
        if( mInventory != null )
        {
            mInventory = null;
        }
    }

    public boolean handleActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Only RC_REQUEST results reach the helper. The short-circuit keeps mHelper untouched for
        // other codes, and returning false lets MainActivity pass the result on to the base
        // activity.
        if (requestCode == RC_REQUEST && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        return false;
    }
	
    //--------------------------------------------------------------------------------------------------------------------------------------------- [verifyDeveloperPayload]--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean verifyDeveloperPayload(Purchase p) {
        // Accepts every purchase, so mPurchaseFinishedListener always goes on to report success.
        return true;
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [complain]--------------------------------------------------------------------------------------------------------------------------------------------------
    void complain(String message) {
        // alert has an empty body, so errors reach Unity only as NativeLog messages through
        // DebugLog.
        DebugLog(TAG, "**** IAB Error: " + message);
        alert("Error: " + message);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [alret]--------------------------------------------------------------------------------------------------------------------------------------------------
    void alert(String message) {
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [UnitySendMessage]--------------------------------------------------------------------------------------------------------------------------------------------------
    void UnitySendMessage( String funcName, String args)
    {
        // Each Unity callback is addressed by method name to the GameObject named in InitIAB, with
        // one string argument.
        UnityPlayer.UnitySendMessage( mUnityObjectName,funcName,args);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [ mConsumeListener ] --------------------------------------------------------------------------------------------------------------------------------------------------
    // 소비할 상품의 재고 조회가 끝나면 호출됩니다.
    IabHelper.QueryInventoryFinishedListener mConsumeListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Ignores results that arrive after onDestroy. On a failed query it only logs, so
            // nothing is consumed and Unity gets no failure message.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            // Replaces the shared inventory, so later price lookups see this query's result.
            mInventory = inventory;

            // Only one-time products of type "inapp" are listed and consumed.
            List<String> itemList = mInventory.getAllOwnedSkus( "inapp" );

            // Every owned SKU is logged with the step code before any consume call starts.
            for( String  itemID: itemList )
            {
                try {
                    SendBillingStepLog( itemID, BILLING_STEP.NOT_CONSUME_PRODUCT_LIST.GetCode(), result.getResponse() );
                } catch (JSONException jsonException) {
                    // The JSON error is wrapped in an unchecked exception because the listener
                    // method cannot throw checked exceptions.
                    throw new RuntimeException(jsonException);
                }
            }

            for( String  itemID: itemList )
            {
                DebugLog(TAG, "consumeAsync inventory item " + itemID );
                // Each owned purchase is logged with the CONSUME code and handed to consumeAsync.
                // The results come back one at a time in mConsumeFinishedListener.
                Purchase    productPurchase = mInventory.getPurchase(itemID);

                if( productPurchase != null )
                {
                    try {
                        SendBillingStepLog( GetProductID(productPurchase), BILLING_STEP.CONSUME.GetCode(), result.getResponse() );
                    } catch (JSONException jsonException) {
                        throw new RuntimeException(jsonException);
                    }
                    mHelper.consumeAsync(productPurchase, mConsumeFinishedListener);
                }
            }
        }
    };


    //--------------------------------------------------------------------------------------------------------------------------------------------- [ mGotInventoryListener ] --------------------------------------------------------------------------------------------------------------------------------------------------
    // 재고 조회가 끝나면 호출됩니다.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Finishes both InitIAB and requestProductAsync; a failed query returns before
        // InitComplete, so Unity gets no InitComplete in that case.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DebugLog(TAG, "Query inventory finished.");
            // mHelper가 유효하지 않은 경우 리스너를 종료해야합니다. (다른 이유가 있다면 메시지가 표시됨)
            if (mHelper == null) return;


            // 이것은 오류 / 성공을 구별하기 위해 IabResult를 가져옵니다.
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }


            // Stored so requestProduct and getPriceSkuDetails can read product details later.
            mInventory = inventory;

            // 상품 불러오기
            List<String> itemList = inventory.getAllOwnedSkus( "inapp" );

            for( String  itemID: itemList )
            {
                try {
                    SendBillingStepLog( itemID, BILLING_STEP.NOT_CONSUME_PRODUCT_LIST.GetCode(), result.getResponse() );
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }
            }

            // Each purchase still owned is sent as InAppComplete with its original JSON. This is
            // the same message a new purchase produces, so Unity handles it the same way.
            for( String  itemID: itemList )
            {
                DebugLog(TAG, "inventory item " + itemID );
                Purchase    productPurchase = inventory.getPurchase(itemID);

                UnitySendMessage("InAppComplete", productPurchase.getOriginalJson());
            }

            DebugLog(TAG, "Query inventory was successful."  + result.getMessage());

            // Sent only after a successful query.
            UnitySendMessage("InitComplete", "true");
        }
    };


    // Called when consumption is complete
    //--------------------------------------------------------------------------------------------------------------------------------------------- [ mConsumeFinishedListener ]--------------------------------------------------------------------------------------------------------------------------------------------------
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            DebugLog(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            DebugLog(TAG, "result Response : " + result.getResponse());

            // 성공했거나, 구매 정보가 있고 응답 코드가 8 이면 소진 성공으로 처리
            if ( result.isSuccess() ||  ( purchase != null && result.getResponse() == 8 ) ) {
                DebugLog(TAG, "[InAppBilling] 3 소진 성공");
                // "프로비저닝"(인 게임 콘텐츠를주고 상품 구매를 게임 내 효과에 적용)
                DebugLog(TAG, "Consumption successful. Provisioning.");
                // 리턴코드 (성공)
                try {
                    // GetProductID turns a null purchase into an empty ProductID.
                    SendBillingStepLog(  GetProductID(purchase), BILLING_STEP.CONSUMPTION_SUCCESS.GetCode(), result.getResponse());
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }
            }
            else {
                DebugLog(TAG, "[InAppBilling] 3 소진 실패");
                DebugLog(TAG, "Consumption fail." );
                complain("Error while consuming: " + result);
                // consuming is cleared by each purchase result and set at the end of this method.
                // So after a purchase only the first failed consume logs CONSUMPTION_FAIL, while
                // later failures still send InAppFailed.
                if( !consuming ) {
                    try {
                        SendBillingStepLog(  GetProductID(purchase), BILLING_STEP.CONSUMPTION_FAIL.GetCode(), result.getResponse());
                    } catch (JSONException jsonException) {
                        throw new RuntimeException(jsonException);
                    }
                }

                // The response code goes to Unity as a decimal string, e.g. 6 becomes "6".
                UnitySendMessage("InAppFailed", String.valueOf(result.getResponse()));
            }

            consuming = true;
            DebugLog(TAG, "End consumption flow.");

        }
    };

    //--------------------------------------------------------------------------------------------------------------------------------------------- [consuming]--------------------------------------------------------------------------------------------------------------------------------------------------
    boolean consuming = false;

    //--------------------------------------------------------------------------------------------------------------------------------------------- [ mPurchaseFinishedListener ]--------------------------------------------------------------------------------------------------------------------------------------------------
    // 구매가 완료되면 호출됩니다.
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            DebugLog(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            String code;

            // Reset before either branch so the next failed consume after this purchase logs
            // CONSUMPTION_FAIL once.
            consuming = false;
            // 이것은 오류 / 성공을 구별하기 위해 IabResult를 가져옵니다.
            if (result.isFailure()) {
                DebugLog(TAG, "[InAppBilling] 22 상품 구매 실패");

                DebugLog(TAG, "[InAppBilling] Purchase Failed result : " + result.getResponse());

                try {
                    // On failure the purchase may be null, giving an empty ProductID. Unity
                    // receives only this step log and no InAppFailed message.
                    SendBillingStepLog(GetProductID(purchase), BILLING_STEP.PURCHASE_FAIL.GetCode(), result.getResponse()); // 22 상품 구매 실패
                } catch (JSONException jsonException) {
                    throw new RuntimeException(jsonException);
                }

                return;
            }
            DebugLog(TAG, "[InAppBilling] 21 상품 구매 성공 상품 소유중");

            code = GetProductID(purchase);

            if (!verifyDeveloperPayload(purchase)) {
                DebugLog(TAG, "Error purchasing. Authenticity verification failed.");
                // 여기에 오류 처리 코드를 작성하십시오.
            }

            try {
                SendBillingStepLog(code, BILLING_STEP.PURCHASE_SUCCESS.GetCode(), result.getResponse()); // 21 상품 구매 성공 상품 소유중
            } catch (JSONException jsonException) {
                throw new RuntimeException(jsonException);
            }


            // Nothing is consumed here. Unity must call consumeAsync later, or the item stays
            // owned and is sent again as InAppComplete on the next inventory query.
            UnitySendMessage("InAppComplete", purchase.getOriginalJson());
        }
    };


    //--------------------------------------------------------------------------------------------------------------------------------------------- [DebugLog]--------------------------------------------------------------------------------------------------------------------------------------------------
    void DebugLog(String tag, String log)
    {
        // Logs sent before InitIAB sets the object name are lost.
        if (mUnityObjectName == null)
            return;

        // Tag and text are joined with no separator, e.g. "[SRNativeIAB]" and "Setup finished."
        // give "[SRNativeIAB]Setup finished.".
        String msg = tag + log;
            UnityPlayer.UnitySendMessage( mUnityObjectName, "NativeLog", msg );
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------- [SendBillingStepLog]--------------------------------------------------------------------------------------------------------------------------------------------------
    // BillingStep JSON String 형식 전송 함수
    public void SendBillingStepLog( String productID, String BillingStep, int ErrorCode) throws JSONException {
        // Sends e.g. {"ProductID":"gem_100","BillingStep":"A11","ErrorCode":<response>} to Unity,
        // with ErrorCode set to the billing result's response code.
        JSONObject data = new JSONObject();

        data.put("ProductID",  productID );
        data.put("BillingStep",  BillingStep );
        data.put("ErrorCode", ErrorCode);

        UnitySendMessage("SendBillingStepLog", data.toString());
    }
	
    //--------------------------------------------------------------------------------------------------------------------------------------------- [GetProductID]--------------------------------------------------------------------------------------------------------------------------------------------------
	String GetProductID( Purchase purchase )
    {
        // An empty string instead of null keeps the ProductID field present in the JSON when a
        // failed purchase has no Purchase object.
        String productID = "";

        if( purchase != null )
            productID = purchase.getSku();

        return productID;
    }

}
