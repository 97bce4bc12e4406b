package com.raltatro.pro.data.networks;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIService {

    /**
     * Service code lookup sent as query parameters.
     */
    @GET("/OdioAPI/service_single.php")
    Call<ResponseBody> serviceCodeApi(@Query("serviceCode") String serviceCode,@Query("connectionType") String connectionType);

    /**
     * Same two fields sent as a form-encoded POST body.
     */
    @FormUrlEncoded
    @POST("/production/service_code_single")
    Call<ResponseBody> serviceCodeApiPost(@Field("serviceCode") String serviceCode,@Field("connectionType") String connectionType);


    /**
     * The whole relative path is passed in and substituted into the URL as it is, slashes
     * included, with a fixed browser User-Agent header.
     */
    @GET("{path}")
    @Headers("User-Agent: Mozilla/5.0 (Macintosh; Intel Mac OS X 10.12; rv:50.0) Gecko/20100101 Firefox/50.0")
    Call<ResponseBody> initRequestWithPath(@Path(value = "path", encoded = true) String path);

    @GET("/vocaltalk/api/addFundAPI.jsp?")
    Call<ResponseBody>  rechargeCard(@Query("type") String type, @Query("paymentType") String paymentType,@Query("cardNo") String cardNo,@Query("user") String nunmber,
                                    @Query("password") String password,@Query("nonce") String nonce);

    /**
     * The URL is "." here, so callers rely on the base URL of the Retrofit instance.
     */
    @GET(".")
    Call<ResponseBody> callOverHeadApi();


}
