/*
 * Runs one signed POST round trip. The sender builds a request, signs it with the shared secret,
 * and prints the authorization value and the normalized URL. verify then rebuilds the request as a
 * receiver would, from those values plus the body and headers, and checks the signature. It checks
 * once with the original body and once with a changed body, which is expected to fail because the
 * body is signed by default.
 */
import com.huawei.appgallery.connect.common.signer.Constant;
import com.huawei.appgallery.connect.common.signer.DefaultRequest;
import com.huawei.appgallery.connect.common.signer.Request;
import com.huawei.appgallery.connect.common.signer.Signer;

/**
 * 示例: 发送方签名一个POST请求, 接收方验证签名.
 * 运行: mvn -B package && java -cp target/classes examples/SignAndVerify.java
 */
public class SignAndVerify {
    private static final String ACCESS_ID = "my-access-id";
    private static final String SECRET_KEY = "my-secret-key";

    public static void main(String[] args) {
        // 发送方
        Request sent = new DefaultRequest(ACCESS_ID, SECRET_KEY);
        sent.setMethod("post");
        sent.setUrl("/api/orders?page=1&name=hello world");
        sent.addHeader("Content-Type", "application/json");
        sent.addHeader("X-Request-Id", "42");
        String body = "{\"item\":\"book\",\"count\":2}";
        sent.setBody(body);
        String authorization = Signer.sign(sent);
        // Read after signing: the space in the query comes back encoded as "+", and the receiver
        // rebuilds the request from this form.
        String url = sent.getUrl();
        System.out.println("authorization: " + authorization);
        System.out.println("url: " + url);

        // 接收方
        System.out.println("verify: " + verify(authorization, url, body));
        System.out.println("verify with another body: " + verify(authorization, url, "{\"item\":\"book\",\"count\":3}"));
    }

    private static boolean verify(String authorization, String url, String body) {
        // The access id comes from the received authorization, and the key is the one shared with
        // the sender.
        Request received = new DefaultRequest(Signer.getAccessId(authorization), SECRET_KEY);
        received.setMethod("POST");
        received.setUrl(url);
        // These header names differ in case from the sender's and the method differs in case too,
        // but the request normalizes both, so they still match.
        received.addHeader("content-type", "application/json");
        received.addHeader("x-request-id", "42");
        received.addHeader(Constant.AUTHORIZATION, authorization);
        received.setBody(body);
        return Signer.verify(received);
    }
}
