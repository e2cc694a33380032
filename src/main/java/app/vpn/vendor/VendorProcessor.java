/*
 * Chooses VPN vendor behaviour from an integer vendor type fixed at construction. The behaviour
 * covers the client app package name, the certificate aliases a profile's parameters reference,
 * and the Vendor model built from a VpnProfile's host and parameters. Each method switches on
 * vendorType. Type 1 is treated as unsupported: it logs under processorName and yields an empty
 * string, an empty list or null. Type 6 and any unlisted value take each switch's default branch.
 */
package app.vpn.vendor;

import android.text.TextUtils;

import com.samsung.android.knox.kpu.agent.policy.model.vpn.VPNParameters;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.VpnProfile;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.BuiltInAuthTypeParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.BuiltInParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.CiscoParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraBasic;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraParam;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraServer;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.SectraSsl;
import com.samsung.android.knox.kpu.agent.policy.model.vpn.json.Vendor;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.kpu.util.KpuLog;

public final class VendorProcessor extends VpnProcessorBase {

  /**
   * Selector for every switch below; the constructor names 0 through 6, and any other value
   * behaves like 6 everywhere except in processorName.
   */
  public final int vendorType;

  /**
   * Passed to KpuLog as the first argument when type 1 reports an unsupported vendor.
   */
  public final String processorName;

  /**
   * Returns the client app package; type 1 logs and returns an empty string, and type 6 and type 9
   * both fall to the default package.
   */
  public final String getPackageName() {
    switch (this.vendorType) {
      case 0:
        return "com.cisco.anyconnect.vpn.android.avf";
      case 1:
        KpuLog.infoFormatted(this.processorName, "validate", "not supported vendor");
        return "";
      case 2:
        return "com.samsung.sVpn";
      case 3:
        return "com.nmwco.mobility.client";
      case 4:
        return "net.pulsesecure.pulsesecure";
      case 5:
        return "com.sectra.mobilevpn";
      default:
        return "com.digisafe.androidVpn";
    }
  }

  /**
   * Collects non-empty certificate aliases: one at most for types 0, 3 and 4, and up to two for
   * type 2 (user cert, then server cert). Null parameters, type 1, type 5 or any other value give
   * an empty list, never null.
   */
  public final ArrayList certAliases(VPNParameters vpnParameters) {
    ArrayList list;
    switch (this.vendorType) {
      case 0:
        list = new ArrayList<String>();
        if (vpnParameters != null && !TextUtils.isEmpty(vpnParameters.getCiscoCertAlias())) {
          list.add(vpnParameters.getCiscoCertAlias());
        }
        break;
      case 1:
        KpuLog.infoFormatted(this.processorName, "validate", "not supported vendor");
        list = new ArrayList();
        break;
      case 2:
        list = new ArrayList<String>();
        if (vpnParameters != null) {
          if (!TextUtils.isEmpty(vpnParameters.getBuiltinUserCert()))
            list.add(vpnParameters.getBuiltinUserCert());
          if (!TextUtils.isEmpty(vpnParameters.getBuiltinServerCert()))
            list.add(vpnParameters.getBuiltinServerCert());
        }
        break;
      case 3:
        list = new ArrayList<String>();
        if (vpnParameters != null && !TextUtils.isEmpty(vpnParameters.getNetMotionCertAlias()))
          list.add(vpnParameters.getNetMotionCertAlias());
        break;
      case 4:
        list = new ArrayList<String>();
        if (vpnParameters != null && !TextUtils.isEmpty(vpnParameters.getPulseSecCertAlias()))
          list.add(vpnParameters.getPulseSecCertAlias());
        break;
      default:
        list = new ArrayList();
        break;
    }
    return list;
  }

  /**
   * Builds the vendor model. It returns null for type 1, and for type 4 when the profile has no
   * parameters. Types 0 and 2 read the parameters without a null check, so they expect the profile
   * to carry them.
   */
  public final Vendor buildVendor(VpnProfile vpnProfile) {
    SectraSsl sectraSsl = null;
    SectraBasic sectraBasic = null;
    SectraParam sectraParam = null;
    BuiltInParam builtInParam = null;
    BuiltInAuthTypeParam builtInAuthTypeParam = null;
    CiscoParam ciscoParam = null;
    switch (this.vendorType) {
      case 0:
        VPNParameters getehost = vpnProfile.getVPNParameters();
        String getehost2 = vpnProfile.getHost();
        String auth = getehost.getCiscoAuthType();
        String userIdentity = getehost.getCiscoIkeIdentity();
        String group = getehost.getCiscoUserGroup();
        String certAlias = getehost.getCiscoCertAlias();
        ciscoParam = new CiscoParam(getehost2,auth,userIdentity,group,certAlias);
        return new Vendor(ciscoParam);
      case 1:
        KpuLog.infoFormatted(this.processorName, "validate", "not supported vendor");
        break;
      case 2:
        getehost = vpnProfile.getVPNParameters();
        getehost2 = vpnProfile.getHost();
        auth = getehost.getBuiltinAuthType();
        String autoReconnect = getehost.getBuiltinAutoRetry();
        // The base object takes the host, auth type and auto-retry value; the key, identifiers,
        // certificates and OCSP URL go into the auth-type object.
        builtInParam = new BuiltInParam(getehost2,auth,autoReconnect);
        String preShareKey = getehost.getBuiltinPsk();
        userIdentity = getehost.getBuiltinIdentifier();
        group = getehost.getBuiltinRemoteIdentifier();
        certAlias = getehost.getBuiltinUserCert();
        String builtinServerCert = getehost.getBuiltinServerCert();
        String BuiltinCaCert = getehost.getBuiltinCaCert();
        String ocspUrl = getehost.getBuiltinOcspUrl();
        builtInAuthTypeParam = new BuiltInAuthTypeParam(preShareKey,userIdentity,group,certAlias,builtinServerCert,BuiltinCaCert,ocspUrl);
        // Index of the built-in auth type, -1 when it is not known
        int authTypeIndex = 2;
        String builtinAuthType = getehost.getBuiltinAuthType();
        // Maps the auth type string to a fixed index: xauth_rsa 0, xauth_psk 1, hybrid_rsa keeps
        // the starting 2, ike2_rsa 3, ike2_psk 4, ike2_eap_tls 5. For example, "ipsec_ike2_psk"
        // fails the first three tests and the chain picks 4. The auth type must be non-null, since
        // equals is called on it.
        if (builtinAuthType.equals("ipsec_xauth_rsa")) {
          authTypeIndex = 0;
        } else if (builtinAuthType.equals("ipsec_xauth_psk")) {
          authTypeIndex = 1;
        } else if (!builtinAuthType.equals("ipsec_hybrid_rsa")) {
          authTypeIndex = builtinAuthType.equals("ipsec_ike2_rsa") ? 3
              : builtinAuthType.equals("ipsec_ike2_psk") ? 4
              : builtinAuthType.equals("ipsec_ike2_eap_tls") ? 5 : -1;
        }
        return new Vendor(builtInParam, builtInAuthTypeParam, authTypeIndex);
      case 3:
        getehost = vpnProfile.getVPNParameters();
        // Without parameters only the host is set and the remaining eight Vendor fields are null.
        if (getehost == null) {
          getehost2 = vpnProfile.getHost();
          return new Vendor(getehost2, null, null, null, null, null, null, null, null);
        } else {
          getehost2 = vpnProfile.getHost();
          auth = getehost.getNetMotionUserName();
          autoReconnect = getehost.getNetMotionPassword();
          preShareKey = getehost.getNetMotionDomain();
          Boolean b = getehost.getNetMotionValidateServer();
          userIdentity = getehost.getNetMotionCertAlias();
          group = getehost.getNetMotionDevCertAlias();
          certAlias = getehost.getNetMotionServerSuffix();
          builtinServerCert = getehost.getNetMotionDeviceName();
          // Argument order is host, user name, password, domain, validate-server flag, cert alias,
          // device cert alias, server suffix and device name; the reused local variable names do
          // not match these meanings.
          return new Vendor(getehost2,auth,autoReconnect,preShareKey,b,userIdentity,group,certAlias,builtinServerCert);
        }
      case 4:
        getehost = vpnProfile.getVPNParameters();
        // Pulse Secure takes no host. Realm, role, RSA and SafeNet soft tokens, cert alias and the
        // silent-auth flag come from the parameters. Without parameters the switch breaks and the
        // method returns null.
        if (getehost != null) {
          getehost2 = getehost.getPulseSecRealm();
          auth = getehost.getPulseSecRole();
          autoReconnect = getehost.getPulseSecRSASoftToken();
          preShareKey = getehost.getPulseSecSafenetSoftToken();
          userIdentity = getehost.getPulseSecCertAlias();
          Boolean b = getehost.getPulseSecSilentAuth();
          return new Vendor(getehost2,auth,autoReconnect,preShareKey,userIdentity,b);
        }
        break;
      case 5:
        // The host string lists servers separated by commas. Unicode separator characters (\p{Z},
        // such as spaces) are removed first, so "hostA:443, hostB:8443" becomes two entries. The
        // host must be non-null for the matcher.
        String getehost3 = vpnProfile.getHost();
        Pattern pattern = Pattern.compile("\\p{Z}");
        Matcher matcher = pattern.matcher(getehost3);
        String replaceAll = matcher.replaceAll("");
        String[] parts = replaceAll.split(",");
        ArrayList<SectraServer> servers = new ArrayList<SectraServer>();
        for (String part : parts) {
          // Each entry is split on colons. With three or more pieces, the first two are rejoined
          // as the host and the third becomes the port, so "h:x:443" gives host "h:x" and port
          // "443", and any later pieces are dropped. An entry without a colon has no index 1 and
          // throws, so every entry needs a port.
          String[] splitColon = part.split(":");
          if (splitColon.length > 2) {
            splitColon[0] = splitColon[0] + ":" + splitColon[1];
            splitColon[1] = splitColon[2];
          }
          String hostPart = splitColon[0];
          String portPart = splitColon[1];
          servers.add(new SectraServer(hostPart,portPart));
        }
        VPNParameters param = vpnProfile.getVPNParameters();
        // The basic SSL settings are optional; with null parameters sectraBasic stays null and
        // SectraSsl wraps null.
        if (param != null) {
          String url = param.getSectraBaseUrl();
          String sectraMtuSize = param.getSectraMtuSize();

          Boolean s = param.getSectraDtlsTunnel();
          String sectraServiceType = param.getSectraDiffService();
          String sectraTcpKeepAlive = param.getSectraTcpKeepAlive();
          String sectraDtlsInactivityTimeout = param.getSectraDtlsInactivityTimeout();
          sectraBasic = new SectraBasic(url,sectraMtuSize,s,sectraServiceType,sectraTcpKeepAlive,sectraDtlsInactivityTimeout);
        }
        sectraSsl = new SectraSsl(sectraBasic);

        sectraParam = new SectraParam(servers, sectraSsl);
        return new Vendor(sectraParam, new ArrayList<>());
      default:
        // Type 6 and unlisted types get an empty Vendor rather than null.
        return new Vendor();
    }
      // Reached only by type 1, and by type 4 when its parameters are null.
      return null;
  }

  /**
   * Sets the name passed to KpuLog; values outside 0 to 6 reuse the type-0 name, while the other
   * methods send them to their default branches.
   */
  public VendorProcessor(int vendorType) {
    this.vendorType = vendorType;


    switch (vendorType) {
      case 0:
        this.processorName = "CiscoAnyconnectProcessor";
        break;
      case 1:
        this.processorName = "InvalidVendorProcessor";
        break;
      case 2:
        this.processorName = "KnoxBuiltinProcessor";
        break;
      case 3:
        this.processorName = "NetmotionMobilityProcessor";
        break;
      case 4:
        this.processorName = "PulseSecureProcessor";
        break;
      case 5:
        this.processorName = "SectraMobileProcessor";
        break;
      case 6:
        this.processorName = "SteeProcessor";
        break;
      default:
        this.processorName = "CiscoAnyconnectProcessor";
    }

  }
}
