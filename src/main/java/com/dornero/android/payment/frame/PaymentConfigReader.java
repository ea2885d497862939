/*
 * Reads the bundled payment method configuration once, while the reader is being built, and serves
 * the parsed methods by id or as a list. The inner handler decrypts the asset text and feeds it to
 * a SAX parser with itself as the callback. It turns each method element's attributes into a
 * PaymentMethod stored in both collections. Any decryption or parse failure ends in a
 * RuntimeException from the constructor, so no reader is created from a config that could not be
 * read.
 */
package com.dornero.android.payment.frame;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.s1.lib.config.ServerConfig;
import com.s1.lib.crypto.RsaHelper;
import com.s1.lib.internal.ConfigManager;
import com.dornero.android.payment.frame.bean.PaymentMethod;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class PaymentConfigReader
{
	private ConfigXmlHandler configHandler;

  private Context context;

  /**
   * All parsing happens here, inside the handler's constructor, so this can throw a
   * RuntimeException on a bad or unreadable config.
   */
  public PaymentConfigReader(Context context)
  {
    this.context = context;
    this.configHandler = new ConfigXmlHandler();
  }

	/**
	 * Returns null for an id that no method element declared, as SparseArray.get does for absent
	 * keys.
	 */
	public final PaymentMethod getMethod(int methodId) {
		return this.configHandler.getMethodsById().get(methodId);
	}

	/**
	 * Returns the handler's own list in document order, so changes made by a caller are seen by
	 * later calls.
	 */
	public final ArrayList<PaymentMethod> getMethods() {
		return this.configHandler.getMethodList();
	}

	private final class ConfigXmlHandler extends DefaultHandler
	{
		/**
		 * Keyed by methodId. A later element with the same id replaces the earlier one here, while
		 * methodList keeps both.
		 */
		private SparseArray<PaymentMethod> methodsById = new SparseArray<PaymentMethod>();

		private ArrayList<PaymentMethod> methodList = new ArrayList<PaymentMethod>();

    ConfigXmlHandler()
    {
      try {
        SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
        // If decryption fails this is the empty string, which is not a well-formed XML document,
        // so parse throws and the catch below reports it.
        String configXml = loadDecryptedConfig(PaymentConfigReader.this.context);
        StringReader reader = new StringReader(configXml);
        InputSource source = new InputSource(reader);
        parser.parse(source, this);
      }
      catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException("payment_config.xml can not be parsed");
      }
    }

    private String loadDecryptedConfig(Context context) {
      ConfigManager store = ConfigManager.getInstance(context);

      String encrypted = store.readAsset("skynet/payment/payment_config.xml");
      String result = "";
      // An empty asset skips decryption entirely and yields the empty string.
      if (!encrypted.equals(""))
        try {
          JSONArray chunks = new JSONArray(encrypted);
          String publicKey = store.getString("publicKey");

          StringBuilder builder = new StringBuilder(2048);
          Base64 base64 = new Base64();
          int count = chunks.length();
          // each array entry is an encoded block decrypted with the public key
          for (int index = 0; index < count; index++)
          {
            String chunk = chunks.getString(index);

            byte[] encryptedBytes = base64.decode(chunk);

            byte[] decryptedBytes = RsaHelper.decrypt(encryptedBytes, publicKey);
            // Each block is turned into text on its own and appended in array order; block order
            // therefore decides the final document.
            builder.append(new String(decryptedBytes));
          }
          // URL-decoding runs only after all blocks are joined, so an escape sequence split across
          // two blocks is still decoded as one.
          result = URLDecoder.decode(builder.toString());
          if (ServerConfig.verbose) {
            Log.i("RSA", "payment_config.xml: " + result);
          }
        } catch (Exception e) {
          // Any failure in the loop leaves result as the empty string, which the constructor then
          // fails to parse.
          e.printStackTrace();
        }
      return result;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);
			// Only method elements are read; every other element, including any wrapper, passes
			// through with no effect.
			if (qName.equals("method")) {
				PaymentMethod pmm = new PaymentMethod();
				pmm.pluginName = attributes.getValue("pluginName");
				pmm.description = attributes.getValue("description");
				// methodId is required. A missing or non-numeric value throws
				// NumberFormatException, which aborts the parse and so the constructor.
				pmm.methodId = Integer.valueOf(attributes.getValue("methodId"));
				pmm.methodLabelStringId = attributes.getValue("methodLabelStringId");
				pmm.payConfigKey = attributes.getValue("payConfigKey");

        // Each of these boolean fields is set only for "true" in any letter case or for "1". Any
        // other text, or a missing attribute, leaves the field as the new PaymentMethod had it.
        String tmp = attributes.getValue("needUserLogin");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needUserLogin = true;
        }

        tmp = attributes.getValue("needGenerateOrder");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needGenerateOrder = true;
        }

        tmp = attributes.getValue("needCreateOrderFromServer");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needCreateOrderFromServer = true;
        }

        tmp = attributes.getValue("needCreateOrderAfterPaid");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needCreateOrderAfterPaid = true;
        }

        tmp = attributes.getValue("needRelatedApk");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needRelatedApk = true;
        }
        pmm.relatedApkPackage = attributes.getValue("relatedApkPackage");

        tmp = attributes.getValue("needSimFilter");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needSimFilter = true;
        }

        tmp = attributes.getValue("needNetworkFilter");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needNetworkFilter = true;
        }

        tmp = attributes.getValue("needInitedFilter");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needInitedFilter = true;
        }

        tmp = attributes.getValue("needSmsFilter");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.needSmsFilter = true;
        }
        pmm.supportedSimType = attributes.getValue("supportedSimType");

        tmp = attributes.getValue("addIfNoMethods");
        if (("true".equalsIgnoreCase(tmp)) || ("1".equals(tmp))) {
          pmm.addIfNoMethods = true;
        }

        // The numeric attributes below are optional and applied only when non-empty. Text that is
        // present but not a number still throws and aborts the whole parse.
        tmp = attributes.getValue("priority");
        if (!TextUtils.isEmpty(tmp)) {
          pmm.priority = Integer.valueOf(tmp);
        }

        // flag is written as a hex literal such as 0x...
        tmp = attributes.getValue("flag");
        try {
          // The first two characters are dropped without being checked, and the rest is read as
          // hex: "0x1A" gives 26. A missing attribute, or one of two characters or fewer, throws
          // and becomes the RuntimeException naming the method.
          pmm.flag = Integer.parseInt(tmp.substring(2), 16);
        } catch (Exception e) {
          throw new RuntimeException("no flag or invalid flag for method " + pmm.methodId);
        }

        tmp = attributes.getValue("limitDay");
        if (!TextUtils.isEmpty(tmp)) {
          pmm.limitDay = Float.valueOf(tmp);
        }

        tmp = attributes.getValue("limitMonth");
        if (!TextUtils.isEmpty(tmp)) {
          pmm.limitMonth = Float.valueOf(tmp);
        }

        tmp = attributes.getValue("testLimitDay");
        if (!TextUtils.isEmpty(tmp)) {
          pmm.testLimitDay = Float.valueOf(tmp);
        }

        tmp = attributes.getValue("testLimitMonth");
        if (!TextUtils.isEmpty(tmp)) {
          pmm.testLimitMonth = Float.valueOf(tmp);
        }

        pmm.iconNormal = attributes.getValue("iconNormal");
        pmm.iconOnClick = attributes.getValue("iconOnClick");

				this.methodsById.put(pmm.methodId, pmm);
				this.methodList.add(pmm);
			}
		}

		/**
		 * Returns the live map, so lookups see exactly what the parse stored.
		 */
		public final SparseArray<PaymentMethod> getMethodsById() {
			return this.methodsById;
		}

		public final ArrayList<PaymentMethod> getMethodList() {
			return this.methodList;
		}
	}
}
