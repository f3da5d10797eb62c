/*
 * Builds request URLs as strings for a queue-ticket client. Account actions go to the
 * authentication host. Branch listing, tag resolution, ticket issue, status, feedback, cancel,
 * rating and visit history go to branch-info, gateway, transaction or per-branch node hosts. Every
 * method is a static helper that fills a Uri.Builder and returns its toString; none sends the
 * request. Two static fields are shared: nSystemConnectionType, which the branch-side builders
 * read at build time to pick scheme, host and whether to go through the getproxy script on
 * server_mobileq, and DeviceToken, copied into the uuid parameter of ticket-related URLs.
 */
package com.queue.queuebeelib;

import android.net.Uri;
import android.util.Log;

import com.queue.queuebeelib.model.QBranch;
import com.queue.queuebeelib.model.QService;
import com.queue.queuebeelib.model.QTicket;
import com.queue.queuebeelib.model.QUser;

/**
 * Holds only static members, and every method except GetConnectionType is package-private, so code
 * outside the package can read the connection mode but cannot change it or build URLs.
 */
public class QWebApi
{
	/**
	 * Scheme names passed to Uri.Builder.scheme; the account builders always use https, while the
	 * mode-dependent builders choose between the two on each call.
	 */
	protected static final String 	connection_schema_http	= "http";
	protected static final String 	connection_schema_https	= "https";

	/**
	 * Query keys for account requests; the email goes out under the key l in most requests, but
	 * getLogoutApi sends it under email instead.
	 */
	protected static final String param_xpass				= "p";
	protected static final String param_phone				= "h";
	protected static final String param_email				= "l";
	protected static final String param_smail				= "email";
	protected static final String param_regname				= "n";
	protected static final String param_httptype			= "httptype";
	protected static final String param_ignoreurl			= "ignoreurl";

	protected static final String api_register				= "ath_cust_register_ex_m.php";
	/**
	 * Authentication host used by every account builder, always over https and never through the
	 * proxy.
	 */
	protected static final String server_authentication		= "auth2.ticketsys.example";
	protected static final String server_support_ip			= "support.ticketsys.example";
	protected static final String server_support_port		= "10005";
	protected static final String api_login					= "ath_login_m.php";
	protected static final String api_logout				= "logout_m.php";
	protected static final String api_resetpass				= "ath_reset_pass.php";
	protected static final String api_updateuser			= "ath_cust_updateinfo_gen.php";
	protected static final String api_updatepass			= "ath_cust_updateinfo_pass.php";
	protected static final String api_recentvisit			= "trs_getmytrans.php";
	protected static final String api_getproxy				= "getproxy.php";
	protected static final String api_requestserver			= "requestserver.php";
    protected static final String api_getcountryinfo        = "getcountryinfo.php";
    protected static final String api_getavailablecountries = "getavailablecountries.php";

	// ############################################################
	//                      Dynamic URL
	// ############################################################
	// region Dynamic URL

	protected static String server_mobileq			= "mobileq.ticketsys.example";

	/**
	 * These are not final, so code in the package or a subclass may reassign them, and builders
	 * read them at call time. They hold host:port text that encodedAuthority takes unescaped. The
	 * _http form also fills refserver in proxy mode, even though that URL itself goes out over
	 * https.
	 */
	protected static String server_allbranches_http	= "info-my.ticketsys.example:20000";
	protected static String server_allbranches_https= "info-my.ticketsys.example:20001";
	/**
	 * Scripts on the branch-info host; in proxy mode their names travel in the function parameter
	 * instead of the path.
	 */
	protected static final String api_branchlistUpdate	= "bri_getallbranchesinfo.php";
	protected static final String api_branchliststatus	= "bri_getallbranchesqstatus.php";
	protected static final String api_branchlistbasic	= "bri_getallbranches.php";
	protected static final String api_categories		= "bri_getallbranchcategory.php";

	/**
	 * Transaction host pair, read only by RecentVisitList.
	 */
	protected static String server_trans_http	= "trans-my.ticketsys.example:20100";
	protected static String server_trans_https= "trans-my.ticketsys.example:20101";
	
	/**
	 * Final gateway host pair used by the tag, machine-id and first barcode builders; its http
	 * form becomes the refserver target in proxy mode.
	 */
	protected static final String server_gateway_machine_http	= "gtw1.ticketsys.example:80";
	protected static final String server_gateway_machine_https	= "gtw1.ticketsys.example:81";
	
	/**
	 * Gateway and node scripts; the node ones (gettagservices, getqueueno, pingstatus,
	 * webrequest2machine) are addressed at a branch or ticket node authority rather than a fixed
	 * host.
	 */
	protected static final String api_resolvetag		= "rsv_resolve_tag.php";
	protected static final String api_resolvemachineid	= "rsv_resolve_machine_id.php";
	protected static final String api_gettagservice		= "gtw_gettagservices.php";
	protected static final String api_getnumber			= "gtw_getqueueno.php";
	
	protected static final String api_getmystatus		= "gtw_pingstatus.php";	
	protected static final String api_pull_q_info		= "rsv_pull_q_info.php";
	
	protected static final String api_webreq2mech		= "gtw_webrequest2machine.php";
	
	protected static final String api_likebranch		= "bri_ratebranch.php";
	protected static final String api_islikedbranch		= "bri_isratedbranch.php";

	
	/**
	 * Keys for the branch-side requests; several builders also add literal keys inline, such as
	 * country, queue, dept, serv, qinfo, b, g and t.
	 */
	protected static final String param_name			= "name";
	protected static final String param_id				= "id";
	protected static final String param_user			= "user";
	protected static final String param_tag				= "tag";
	protected static final String param_type			= "type";
	protected static final String param_appver			= "v";
	protected static final String param_data			= "data";
	protected static final String param_cmd				= "cmd";
	protected static final String param_deviceid		= "uuid";
	protected static final String param_info			= "info";
	protected static final String param_refserver		= "refserver";
	protected static final String param_function		= "function";
	/**
	 * chk_a and chk_b are sent with fixed literal values by the four branch-info listing builders:
	 * branch list, category, listing and status.
	 */
	protected static final String param_check_a			= "chk_a";
	protected static final String param_check_b			= "chk_b";
	
	// endregion
	// ############################################################
	//                       End region
	// ############################################################

	// ############################################################
	//                      Static Variable
	// ############################################################
	// region Properties

	private static String DeviceToken				= "";
	/**
	 * Mode read by every branch-side builder. 0 sends https to the _https host, 1 sends http to
	 * the _http host, and 2 sends https to server_mobileq's getproxy script with the target _http
	 * host in refserver. Any other value would take http for the scheme but the proxy branch for
	 * the host. The setters in this class only assign 1 or 2, and none sets it back to 0.
	 */
	private static int	  nSystemConnectionType		= 0; //
	// 0 - direct https,
	// 1 - direct http,
	// 2 - https through the proxy server,

	// endregion
	// ############################################################
	//                       End region
	// ############################################################

	// ############################################################
	//                        Methods
	// ############################################################
	// region Methods

	static void UseHttpConnection()	{
		// Switches branch-side URLs built after this call to plain http against the _http hosts;
		// URLs already built keep their scheme.
		nSystemConnectionType = 1;
	}
	
	/**
	 * Switches later branch-side URLs to https through the proxy script; this and
	 * UseHttpConnection overwrite the same field, so the last call wins.
	 */
	static void UseHttpsAlternateConnection() {
		nSystemConnectionType = 2;		
	}	
	
	/**
	 * Public read of the mode, so code outside the package can tell which of the three routes new
	 * URLs take.
	 */
	public static int GetConnectionType() {
		return nSystemConnectionType;
	}

	/**
	 * Stores the value copied into uuid by the ticket, status, second barcode, feedback and cancel
	 * builders; only the fact of receipt is logged, never the token. URLs built before this runs
	 * carry the initial value.
	 */
	static void UpdateDeviceToken(String token)	{
		DeviceToken = token;
		Log.d("QWebApi", "Device Token is received");
	}


	/**
	 * Email, name and phone each pass through a fresh XTEA's encryptex, and then
	 * appendQueryParameter percent-escapes the result. The password goes in as getEncPassword
	 * returns it, with no XTEA step here. The script is added with appendEncodedPath, so unlike
	 * appendPath its text is not escaped.
	 */
	static String getRegisterApi(QUser user) {
		Uri url = new Uri.Builder()
				.scheme(connection_schema_https)
				.encodedAuthority(server_authentication)
				.appendEncodedPath(api_register)
				.appendQueryParameter(param_email, new XTEA().encryptex(user.getEmail()))
				.appendQueryParameter(param_regname, new XTEA().encryptex(user.getName()))
				.appendQueryParameter(param_phone, new XTEA().encryptex(user.getPhone()))
				.appendQueryParameter(param_xpass, user.getEncPassword())				
				.build();

		return url.toString();
	}

	/**
	 * Unlike the other account builders, user and password are appended exactly as the caller
	 * passes them, with only query escaping. nVer is sent as its decimal string, so 12 becomes
	 * v=12.
	 */
	static String getLoginApi(String user, String password, int nVer) {
		Uri url = new Uri.Builder()
				.scheme(connection_schema_https)
				.encodedAuthority(server_authentication)
				.appendPath(api_login)
                .appendQueryParameter(param_ignoreurl, "true")
				.appendQueryParameter(param_email, user)
				.appendQueryParameter(param_xpass, password)
				.appendQueryParameter(param_appver, String.valueOf(nVer))
				.build();

		return url.toString();
	}

    /**
     * Use for getting country info from server
     * @param countrycode
     * @return
     */
    static String getcountryinfoserver(String countrycode)
    {
        // The country lookup always goes to server_mobileq over https and never reads the mode.
        // The code is sent unprocessed under a literal country key.
        Uri url = new Uri.Builder()
                .scheme(connection_schema_https)
                .encodedAuthority(server_mobileq)
                .appendPath(api_getcountryinfo)
                .appendQueryParameter("country", countrycode)
                .appendQueryParameter(param_ignoreurl, "true")
                .build();

        return url.toString();
    }

    /**
     * Use to get all available countries
     * @return
     */
    static String getallavailablecountries()
    {
        // Same fixed route as the country lookup, with no input other than the ignoreurl flag.
        Uri url = new Uri.Builder()
                .scheme(connection_schema_https)
                .encodedAuthority(server_mobileq)
                .appendPath(api_getavailablecountries)
                .appendQueryParameter(param_ignoreurl, "true")
                .build();

        return url.toString();
    }

	/**
	 * Logout sends the email unprocessed and under the email key, so a change to param_email does
	 * not affect this URL.
	 */
	static String getLogoutApi(String user) {
		Uri url = new Uri.Builder()
				.scheme(connection_schema_https)
				.encodedAuthority(server_authentication)
				.appendPath(api_logout)
				.appendQueryParameter(param_smail, user)
				.build();

		return url.toString();
	}

	/**
	 * The reset request carries only the email, passed through XTEA.encryptex.
	 */
	static String getForgotPassApi(String user)	{
		Uri url = new Uri.Builder()
				.scheme(connection_schema_https)
				.encodedAuthority(server_authentication)
				.appendPath(api_resetpass)
				.appendQueryParameter(param_email, new XTEA().encryptex(user))
				.build();

		return url.toString();
	}

	/**
	 * Sends the same three XTEA-processed fields as registration, but without a password and with
	 * the script added by appendPath.
	 */
	static String getUpdateUserApi(QUser user)	{
		Uri url = new Uri.Builder()
				.scheme(connection_schema_https)
				.encodedAuthority(server_authentication)
				.appendPath(api_updateuser)
				.appendQueryParameter(param_email, new XTEA().encryptex(user.getEmail()))
				.appendQueryParameter(param_regname, new XTEA().encryptex(user.getName()))
				.appendQueryParameter(param_phone, new XTEA().encryptex(user.getPhone()))
				.build();

		return url.toString();
	}

	/**
	 * The new password is processed by XTEA.encryptex, then by Uri.encode, and then escaped again
	 * by appendQueryParameter, so each percent sign from Uri.encode reaches the URL as %25. The
	 * old password is not sent.
	 */
	static String getChangePassApi(QUser user, String newpass) {
		Uri url = new Uri.Builder()
				.scheme(connection_schema_https)
				.encodedAuthority(server_authentication)
				.appendPath(api_updatepass)
				.appendQueryParameter(param_email, new XTEA().encryptex(user.getEmail()))
				.appendQueryParameter(param_xpass, Uri.encode(new XTEA().encryptex(newpass)))
				.build();

		return url.toString();
	}

	/**
	 * Every branch-side builder follows this pattern: pick the scheme from the mode, then the host
	 * and path from the mode, then append the request's own parameters after any proxy parameters.
	 * In mode 2, for example, the authority is server_mobileq and the path is getproxy.php. The
	 * query then holds refserver=server_allbranches_http, function=bri_getallbranchesinfo.php,
	 * type=all, chk_a and chk_b. Unlike the other branch-side builders, this one adds no
	 * ignoreurl.
	 */
	static String getBranchListApi2() {
		Uri.Builder builder = new Uri.Builder();

		// Modes 0 and 2 both use https; in mode 2 only the hop to the proxy is https, and
		// refserver names the http host:port.
		if (nSystemConnectionType == 0 || nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		// This second test picks the authority and path separately from the scheme test above, so
		// adding a mode means extending both.
		if (nSystemConnectionType == 0) {
			builder.encodedAuthority(server_allbranches_https)
			.appendPath(api_branchlistUpdate);			
		} else if (nSystemConnectionType == 1) {
			builder.encodedAuthority(server_allbranches_http)
			.appendPath(api_branchlistUpdate);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_allbranches_http)
			.appendQueryParameter(param_function, api_branchlistUpdate);
		}

		// The literal check values come last, after any proxy parameters, so in mode 2 they sit in
		// the proxy URL's query next to refserver and function.
		return builder.appendQueryParameter(param_type, "all")
		.appendQueryParameter(param_check_a, "6808")
		.appendQueryParameter(param_check_b, "BIJKJOHA@LODMFJKHLNAHLHADBNDMLBJ")
		.build().toString();		
	}
	
	/**
	 * Resolves a branch by machine id on the gateway host. The id comes from getMachineIdinString,
	 * while the rating builders send getMachineId through String.valueOf.
	 */
	static String getBranchTagApi(QBranch branch) {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0 || nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if (nSystemConnectionType == 0) {
			builder.encodedAuthority(server_gateway_machine_https)
			.appendPath(api_resolvemachineid);
		} else if (nSystemConnectionType == 1) {
			builder.encodedAuthority(server_gateway_machine_http)
			.appendPath(api_resolvemachineid);			
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_gateway_machine_http)
			.appendQueryParameter(param_function, api_resolvemachineid);			
		}

		// ignoreurl=true is added by every mode-dependent builder except getBranchListApi2.
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_id, branch.getMachineIdinString())
		.build().toString();

	}
	
	/**
	 * Resolves a tag on the gateway host; the tag is sent as given, and the l key is appended with
	 * an empty value.
	 */
	static String getBranchNodeApi(String tag) {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0 || nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType == 0) {
			builder.encodedAuthority(server_gateway_machine_https)
			.appendPath(api_resolvetag);
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_gateway_machine_http)
			.appendPath(api_resolvetag);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_gateway_machine_http)
			.appendQueryParameter(param_function, api_resolvetag);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_email, "")
		.appendQueryParameter(param_tag, tag)
		.build().toString();

	}
	
	
	/**
	 * Mirrors the branch-list request with the category script, adding ignoreurl and sending the
	 * same chk_a and chk_b literals.
	 */
	static String getCategory() {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0 || nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if (nSystemConnectionType == 0) {
			builder.encodedAuthority(server_allbranches_https)
			.appendPath(api_categories);			
		} else if (nSystemConnectionType == 1) {
			builder.encodedAuthority(server_allbranches_http)
			.appendPath(api_categories);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_allbranches_http)
			.appendQueryParameter(param_function, api_categories);
		}
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_type, "all")
		.appendQueryParameter(param_check_a, "6808")
		.appendQueryParameter(param_check_b, "BIJKJOHA@LODMFJKHLNAHLHADBNDMLBJ")
		.build().toString();

	}

	/**
	 * Basic branch listing filtered by a country code, sent under the literal key country between
	 * type and the check values.
	 */
	static String getBranchListing(String countrycode) {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(server_allbranches_https)
			.appendPath(api_branchlistbasic);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_allbranches_http)
			.appendPath(api_branchlistbasic);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_allbranches_http)
			.appendQueryParameter(param_function, api_branchlistbasic);
		}
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_type, "all")
        .appendQueryParameter("country", countrycode)
		.appendQueryParameter(param_check_a, "6808")
		.appendQueryParameter(param_check_b, "BIJKJOHA@LODMFJKHLNAHLHADBNDMLBJ")
		.build().toString();
	}

	/**
	 * Queue-status variant of the listing, with the same hosts, route and check values but a
	 * different script.
	 */
	static String getBranchListStatus() {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(server_allbranches_https)
			.appendPath(api_branchliststatus);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_allbranches_http)
			.appendPath(api_branchliststatus);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_allbranches_http)
			.appendQueryParameter(param_function, api_branchliststatus);
		}
		
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_type, "all")
		.appendQueryParameter(param_check_a, "6808")
		.appendQueryParameter(param_check_b, "BIJKJOHA@LODMFJKHLNAHLHADBNDMLBJ")
		.build().toString();
	}

	
	/**
	 * The authority is the branch's own node string, taken as is by encodedAuthority with no port
	 * added here; in mode 2 the http node string becomes refserver. The tag id passes through
	 * XTEA.encryptex, and the name key is sent with an empty value.
	 */
	static String getBranchServicesApi(QBranch branch) {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0 || nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}
		
		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(branch.getNode_https())
			.appendPath(api_gettagservice);
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(branch.getNode_http())
			.appendPath(api_gettagservice);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, branch.getNode_http())
			.appendQueryParameter(param_function, api_gettagservice);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_name, "")
		.appendQueryParameter(param_tag, new XTEA().encryptex(branch.getTagId()))
		.build().toString();		
	}
	
	/**
	 * Requests a ticket at the branch node. The selection string packs department, service and
	 * phone with character 31, the ASCII unit separator, between them. For example, dept 3,
	 * service id 12 and phone 0123 give 3, U+001F, 12, U+001F, ^^0123. The separators and carets
	 * reach the URL percent-escaped.
	 */
	static String getTicketApi_service(
			QUser user, 
			QBranch branch, 
			QService service)
	{
		// dept id, service id and phone, separated by the unit separator (0x1F)
		String sSelection = 	String.valueOf(service.getDeptID()) + 
								String.copyValueOf(Character.toChars(31)) +	
								service.getId() + 
								String.copyValueOf(Character.toChars(31)) + 
								"^^" + user.getPhone();

		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(branch.getNode_https())
			.appendPath(api_getnumber);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(branch.getNode_http())
			.appendPath(api_getnumber);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, branch.getNode_http())
			.appendQueryParameter(param_function, api_getnumber);
		}

		// Email, name and tag id pass through XTEA.encryptex; the device token and the selection
		// string are sent without it.
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_user, new XTEA().encryptex(user.getEmail()))
		.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
		.appendQueryParameter(param_tag, new XTEA().encryptex(branch.getTagId()))
		.appendQueryParameter(param_deviceid, DeviceToken)
		.appendQueryParameter(param_data, sSelection)
		.build().toString();
	}
	
	/**
	 * Builds the status poll at the branch node. With a ticket, the tag comes from the ticket, and
	 * queue, dept and serv are added. With a null ticket, the tag comes from the branch and those
	 * three keys are left out. Both paths read branch and user, so neither may be null.
	 */
	static String getMyStatus(QUser user,
			QBranch branch,
			QTicket ticket) {
		
		if(ticket != null) {

			Uri.Builder builder = new Uri.Builder();

			if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
				builder.scheme(connection_schema_https);
			} else {
				builder.scheme(connection_schema_http);
			}

			if(nSystemConnectionType  == 0) {
				builder.encodedAuthority(branch.getNode_https())
				.appendPath(api_getmystatus);
			} else if(nSystemConnectionType  == 1) {
				builder.encodedAuthority(branch.getNode_http())
				.appendPath(api_getmystatus);
			} else {
				builder.encodedAuthority(server_mobileq)
				.appendPath(api_getproxy)
				.appendQueryParameter(param_refserver, branch.getNode_http())
				.appendQueryParameter(param_function, api_getmystatus);
			}

			// Name and tag pass through XTEA.encryptex, the email goes under user as given, and
			// dept and serv are the decimal forms of the ticket's ids.
			return builder.appendQueryParameter(param_ignoreurl, "true")
			.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
			.appendQueryParameter(param_tag, new XTEA().encryptex(ticket.getTagId()))
			.appendQueryParameter(param_user, user.getEmail())
			.appendQueryParameter(param_deviceid, DeviceToken)
			.appendQueryParameter("queue", ticket.getMyQueueNumber())
			.appendQueryParameter("dept", String.valueOf(ticket.getDeptId()))
			.appendQueryParameter("serv", String.valueOf(ticket.getServiceId()))
			.build().toString();


		}
		else {
			// The route selection repeats the ticket branch above; only the appended parameters
			// differ.
			Uri.Builder builder = new Uri.Builder();

			if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
				builder.scheme(connection_schema_https);
			} else {
				builder.scheme(connection_schema_http);
			}

			if(nSystemConnectionType  == 0) {
				builder.encodedAuthority(branch.getNode_https())
				.appendPath(api_getmystatus);
			} else if(nSystemConnectionType  == 1) {
				builder.encodedAuthority(branch.getNode_http())
				.appendPath(api_getmystatus);
			} else {
				builder.encodedAuthority(server_mobileq)
				.appendPath(api_getproxy)
				.appendQueryParameter(param_refserver, branch.getNode_http())
				.appendQueryParameter(param_function, api_getmystatus);
			}


			return builder.appendQueryParameter(param_ignoreurl, "true")
			.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
			.appendQueryParameter(param_tag, new XTEA().encryptex(branch.getTagId()))
			.appendQueryParameter(param_user, user.getEmail())
			.appendQueryParameter(param_deviceid, DeviceToken)
			.build().toString();
		}

	}
	
	
	/**
	 * Barcode lookup on the gateway host; qInfo is sent as given under a literal qinfo key, with
	 * only query escaping.
	 */
	static String getTicketApi_barcode(String qInfo) {
		Uri.Builder builder = new Uri.Builder();
		
		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}
		
		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(server_gateway_machine_https)
			.appendPath(api_pull_q_info);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_gateway_machine_http)
			.appendPath(api_pull_q_info);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_gateway_machine_http)
			.appendQueryParameter(param_function, api_pull_q_info);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter("qinfo", qInfo)
		.build().toString();
	}

	/**
	 * Sends the barcode through the branch node's webrequest2machine script with command MV. qInfo
	 * is prefixed with &qinfo= before XTEA.encryptex, so prefix and value are processed as one
	 * string under info.
	 */
	static String getTicketApi_barcode2(QBranch branch, QUser user, String qInfo)	{
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(branch.getNode_https())
			.appendPath(api_webreq2mech);
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(branch.getNode_http())
			.appendPath(api_webreq2mech);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, branch.getNode_http())
			.appendQueryParameter(param_function, api_webreq2mech);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_user, new XTEA().encryptex(user.getEmail()))
		.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
		.appendQueryParameter(param_deviceid, DeviceToken)
		.appendQueryParameter(param_cmd, "MV")
		.appendQueryParameter(param_info, new XTEA().encryptex("&qinfo=" + qInfo))
		.build().toString();
	}

	/**
	 * Uses the same node script as getTicketApi_barcode2, with command FB. The tag comes from the
	 * ticket, not the branch. The info value is XTEA.encryptex of &transid= plus the transaction
	 * id, so id 4711 gives &transid=4711 before processing.
	 */
	static String getFeedbackApi(QBranch branch, QUser user, QTicket ticket) {
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(branch.getNode_https())
			.appendPath(api_webreq2mech);
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(branch.getNode_http())
			.appendPath(api_webreq2mech);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, branch.getNode_http())
			.appendQueryParameter(param_function, api_webreq2mech);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_tag, new XTEA().encryptex(ticket.getTagId()))
		.appendQueryParameter(param_user, new XTEA().encryptex(user.getEmail()))
		.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
		.appendQueryParameter(param_deviceid, DeviceToken)
		.appendQueryParameter(param_cmd, "FB")
		.appendQueryParameter(param_info, new XTEA().encryptex("&transid=" + String.valueOf(ticket.getTransactionId())))
		.build().toString();
	}
	
	/**
	 * Submits feedback text with command GQ, the text being the XTEA-processed info value. The
	 * parameter order (user, ticket, branch) differs from getFeedbackApi (branch, user, ticket).
	 */
	static String getSubmitFeedbackApi(QUser user,
			QTicket ticket,
			QBranch branch,
			String feedback)
	{
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(branch.getNode_https())
			.appendPath(api_webreq2mech);
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(branch.getNode_http())
			.appendPath(api_webreq2mech);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, branch.getNode_http())
			.appendQueryParameter(param_function, api_webreq2mech);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_tag, new XTEA().encryptex(ticket.getTagId()))
		.appendQueryParameter(param_user, new XTEA().encryptex(user.getEmail()))
		.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
		.appendQueryParameter(param_deviceid, DeviceToken)
		.appendQueryParameter(param_cmd, "GQ")
		.appendQueryParameter(param_info, new XTEA().encryptex(feedback))
		.build().toString();
	}
	
	/**
	 * Builds the cancel request with command MQ. A null ticket returns an empty string instead of
	 * a URL. user is always read, while branch may be null.
	 */
	static String getCancelQApi(QUser user,
			QTicket ticket,
			QBranch branch,
			String info)
	{
		if(ticket == null) {
			return "";
		}
		
		// Node defaults come from the ticket, so a cancel can be built without a branch; a
		// non-null branch then replaces all three values.
		String nodeip	= ticket.getServerIP();
		String nodehttp	= ticket.getServerPortHttp();
		String nodehttps= ticket.getServerPortHttps();		
		
		// branch node, when known, takes precedence over the ticket's server
		if(branch != null) {
			nodeip		= branch.getNode_ip();
			nodehttp	= branch.getNode_PortHttp();
			nodehttps	= branch.getNode_PortHttps();
		}
		
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		// The authority is assembled here as ip, colon and port, so ip node1 with http port 8080
		// gives node1:8080; in mode 2 the http pair goes into refserver instead.
		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(nodeip + ":" + nodehttps)
			.appendPath(api_webreq2mech);
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(nodeip + ":" + nodehttp)
			.appendPath(api_webreq2mech);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, nodeip + ":" + nodehttp)
			.appendQueryParameter(param_function, api_webreq2mech);
		}

		// The tag comes from the ticket, and the caller's info string passes through
		// XTEA.encryptex before escaping.
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_tag, new XTEA().encryptex(ticket.getTagId()))
		.appendQueryParameter(param_user, new XTEA().encryptex(user.getEmail()))
		.appendQueryParameter(param_name, new XTEA().encryptex(user.getName()))
		.appendQueryParameter(param_deviceid, DeviceToken)
		.appendQueryParameter(param_cmd, "MQ")
		.appendQueryParameter(param_info, new XTEA().encryptex(info))
		.build().toString();
	}
	
	/**
	 * Asks whether the user has rated a branch, on the branch-info host. The email goes through an
	 * XTEA built from an explicit key string, not the no-argument instance the account builders
	 * use. The machine id goes under b as a decimal string.
	 */
	static String getBranchRatedInfo(QUser user, QBranch branch)
	{
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(server_allbranches_https)
			.appendPath(api_islikedbranch);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_allbranches_http)
			.appendPath(api_islikedbranch);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_allbranches_http)
			.appendQueryParameter(param_function, api_islikedbranch);
		}
		
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_email, new XTEA("XTEA_KEY_PLACEHOLDER").encryptex(user.getEmail()))
		.appendQueryParameter("b", String.valueOf(branch.getMachineId()))
		.build().toString();
	}
	
	
	/**
	 * Uses the same route, email processing and b value as getBranchRatedInfo, plus the caller's
	 * rate string under g, sent unprocessed.
	 */
	static String RatedBranch(QUser user, QBranch branch, String rate)
	{
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(server_allbranches_https)
			.appendPath(api_likebranch);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_allbranches_http)
			.appendPath(api_likebranch);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_allbranches_http)
			.appendQueryParameter(param_function, api_likebranch);
		}

		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_email, new XTEA("XTEA_KEY_PLACEHOLDER").encryptex(user.getEmail()))
		.appendQueryParameter("b", String.valueOf(branch.getMachineId()))
		.appendQueryParameter("g", rate)
		.build().toString();
	}
	
	/**
	 * Fetches visit history from the transaction host, with the email processed by the keyed XTEA
	 * as in the rating builders and a fixed t value of 20.
	 */
	static String RecentVisitList(QUser user)
	{	
		Uri.Builder builder = new Uri.Builder();

		if (nSystemConnectionType == 0	|| nSystemConnectionType == 2) {
			builder.scheme(connection_schema_https);
		} else {
			builder.scheme(connection_schema_http);
		}

		if(nSystemConnectionType  == 0) {
			builder.encodedAuthority(server_trans_https)
			.appendPath(api_recentvisit);			
		} else if(nSystemConnectionType  == 1) {
			builder.encodedAuthority(server_trans_http)
			.appendPath(api_recentvisit);
		} else {
			builder.encodedAuthority(server_mobileq)
			.appendPath(api_getproxy)
			.appendQueryParameter(param_refserver, server_trans_http)
			.appendQueryParameter(param_function, api_recentvisit);
		}
		
		return builder.appendQueryParameter(param_ignoreurl, "true")
		.appendQueryParameter(param_email, new XTEA("XTEA_KEY_PLACEHOLDER").encryptex(user.getEmail()))
		.appendQueryParameter("t", "20")
		.build().toString();

	}
	


	// endregion
	// ############################################################
	//                       End region
	// ############################################################

}
