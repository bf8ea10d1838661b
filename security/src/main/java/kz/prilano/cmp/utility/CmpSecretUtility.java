package kz.prilano.cmp.utility;

import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.cmp.SecretRequest;
import kz.prilano.cmp.SecretResponse;
import kz.prilano.cmp.UserSecretInfo;
import kz.prilano.cmp.X509ObjectRequest;
import kz.prilano.cmp.X509ObjectResponse;
import kz.prilano.core.network.RequestSender;
import kz.prilano.jce.provider.GammaTechProvider;

/**
 * Sample cmp client.
 * The first argument - server address, the second - profile
 */
public class CmpSecretUtility {

    /**
     * Runs two exchanges: first it fetches the server certificate, then it sends a secret-removal
     * request for a fixed uid under the admin profile. Needs args[0] as the service URL and
     * args[1] as the profile, or it throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {

        Map<Object, Object> params;

        // The provider is registered before any request is built.
        GammaTechProvider prov = new GammaTechProvider();
        Security.addProvider(prov);

        String serviceUrl = args[0];
        String adminProfile = args[1];
        byte[] serverCert = null;

        //Создание объекта запроса серверного сертификата
        X509ObjectRequest x509ObjectRequest = new X509ObjectRequest();

        //Помещаем настройки в map, доступно из любого запроса/ответа CMP
        params = new HashMap<Object, Object>();
        //Профиль
        params.put("profile", adminProfile);
        //Тип издаваемого объекта (сертификат/запрос)
        params.put("objectTypeOid", "1.3.6.1.5.5.7.4.1");
        //Тип доступа к носителю
        params.put("acquireContextFlag", 64);

        //Формирование запроса
        byte[] request = x509ObjectRequest.createRequest(params);
        // Each failure prints a message and returns; nothing is retried.
        if (request == null) {
            System.err.println("Failed to create a request for a certificate server");
            return;
        }

        //Отправляем сформированный запрос серверного сертификата
        byte[] response = RequestSender.sendRequest(serviceUrl, request);

        if (response == null) {
            System.err.println("Unable to get a response from the server");
            return;
        }

        //Разбор полученного ответа (проверка подписей, доверия и извлечение данных)
        X509ObjectResponse x509ObjectResponse = new X509ObjectResponse();

        // The map is cleared between steps, so each request and response sees only the keys set
        // for it.
        params.clear();
        params.put("profile", adminProfile); //Профиль
        params.put("response", response);  //Ответ
        params.put("objectTypeOid", "1.3.6.1.5.5.7.4.1"); //Тип издаваемого объекта (сертификат/запрос)
        params.put("acquireContextFlag", 64); //Тип доступа к носителю

        // A false result means a failed check; the response type and CMP error fields are then
        // printed.
        boolean result = x509ObjectResponse.verifyResponse(params);

        if (!result) {
            System.err.println("Checking the response to the request a certificate server fails." +
                    "\nCMP response type: " + x509ObjectResponse.getResponseType() + "." +
                    "\nError CMP status: " + x509ObjectResponse.getErrorCmpStatus() + "." +
                    "\nError CMP fail: " + x509ObjectResponse.getErrorCmpFail());
            return;
        }

        // Missing certificate data is reported but is not fatal: serverCert stays null and is
        // still passed to the removal request.
        if (x509ObjectResponse.getUsefulData() == null) {
            System.err.println("Response to request a certificate server does not contain the necessary information");
        } else {
            serverCert = x509ObjectResponse.getUsefulData(); //Сохраняем серверный сертификат
        }

        byte[] body = null;
        SecretRequest secretRequest = new SecretRequest();
        SecretResponse secretResponse = new SecretResponse();
        params.clear();
        
        // Only uid is set, because a DEL body needs no userName and createAsn then encodes just
        // the uid.
        params.put("uid", "000000000");

        // создание тела
        UserSecretInfo usi = new UserSecretInfo();
        try {
            body = usi.createDelBody(params);
        } catch (UnsupportedEncodingException e) {
            System.err.println("Failed to form a body for the request");
            return;
        }
        
      //Создание объекта функции удаления секретов
        secretRequest = new SecretRequest();

        // Удаление секретов в административном профиле
        params.clear();
        params.put("profile", adminProfile); //Профиль
        params.put("serverCertificate", serverCert); //Серверный сертификат
        params.put("body", body); //ASN.1 тело
        // 3 matches UserSecretInfo.DEL and is given again when the response is verified below.
        params.put("operationType", SecretRequest.DEL); //Тип операции - удаление
        params.put("secretOperationOid", "1.3.6.1.5.5.7.4.12"); //OID операции над секретами
        params.put("acquireContextFlag", 64); //Тип доступа к носителю

        //Формируем запрос CMP
        request = secretRequest.createRequest(params);
        if (request == null) {
            System.err.println("Unable to create a request to remove secretions");
            return;
        }

        //Отправляем CMP в НУЦ
        response = RequestSender.sendRequest(serviceUrl, request);

        if (response == null) {
            System.err.println("Unable to get a response from the serverа");
            return;
        }

        //Разбираем ответ на удаление секретов
        secretResponse = new SecretResponse();

        params.clear();
        params.put("profile", adminProfile); //Профиль
        params.put("response", response); //Ответ на удаление клиента
        params.put("operationType", SecretRequest.DEL); //Тип операции - удаление
        params.put("secretOperationOid", "1.3.6.1.5.5.7.4.50.8"); //OID операции над секретами
        params.put("acquireContextFlag", 64); //Тип доступа к носителю

        //Проверка и разбор ответа от CMP-НУЦ
        result = secretResponse.verifyResponse(params);
        if (!result) {
            System.err.println("Checking response to a request removal of secretions failed." +
                    "\nCMP response type: " + secretResponse.getResponseType() + "." +
                    "\nError CMP status: " + secretResponse.getErrorCmpStatus() + "." +
                    "\nError CMP fail: " + secretResponse.getErrorCmpFail());
            return;
        }

        //Если дошли до сюда, то, значит, успешно произведено удаление секретов
        System.out.println("Removal of secretions produced successfully");


    }
}
