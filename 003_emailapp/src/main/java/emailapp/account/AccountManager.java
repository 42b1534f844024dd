/*
 * Keeps the static provider catalogue and the user's mail accounts, and stores the accounts plus a
 * 24-entry settings array in MIDP record stores. initialize splits the ';'-separated provider
 * tables, picks each provider's server url column from the ProjectEnv attribute, then migrates or
 * wipes old stores and loads the records keyed "ACCT-0", "ACCT-1" and onward into accountList.
 * After that, account methods change those String arrays in memory and write a record back through
 * saveAccount. Settings changes only mark the configuration dirty until flushConfig writes it.
 * Provider lookups scan the accounts table by provider id, and passwords are held encrypted with a
 * salt built from a stored random setting plus the account address. Further helpers format dates,
 * compute an MD5 hex digest, draw provider icons and notify registered AccountListener objects.
 */
package emailapp.account;

import emailapp.core.AccountListener;
import emailapp.lang.Localizer;
import emailapp.storage.RmsStore;
import emailapp.ui.MenuScreen;
import emailapp.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class acts as one shared registry for the whole application;
 * initialize must have run before any account or provider query, because those read accountList,
 * accounts and globalConf.
 */
public final class AccountManager
{
    /**
     * Indexed by the provider key index kept in maxAccounts: selectProvider passes
     * providerKeys[maxAccounts] to the Localizer, so its nine entries bound the values that index
     * may take. initResources also hands the whole array to StringUtil.initLocaleTables.
     */
    public static final String[] providerKeys =
            {
                "AOL",
                "windows_live",
                "YMail",
                "generic",
                "SBCYahoo",
                "AIM",
                "bellsouth",
                "rogers",
                "gmail"
            };

    // Providers offered in the provider list, in display order.
    // Order matters: the first entry supplies the default provider.
    private static String[] providerNames =
            {
                "YMail",
                "AOL",
                "AIM",
                "windows_live",
                "SBCYahoo",
                "bellsouth",
                "Comcast",
                "Earthlink",
                "Juno",
                "MindSpring",
                "NetZero"
            };

    /**
     * Provider id read from field 8 of the first accounts row during initialize; with the rows
     * shown that is 0.
     */
    private static short defaultProvider;

    // Returned by getSelectedProvider() while no account is selected.
    private static int overrideProvider = -1;

    // Domain suffix per provider id.
    private static String[] domainSuffixes =
            {
                "",
                "", "", "", "", "",
                "@bellsouth.net",
                "",
                "@gmail.com",
                "@earthlink.net",
                "@comcast.net",
                "@netzero.com",
                "@mindspring.com",
                "@juno.com",
                "@adelphia.net",
                "@att.net",
                "@charter.net",
                "@cox.net",
                "@cs.com",
                "@mac.com",
                "@optonline.net",
                "@rr.com",
                "@sbcglobal.net",
                "@verizon.net",
                "@hotpop.com",
                "@telus.net",
                "@sympatico.ca",
                "",
                "@videotron.ca"
            };

    public static final String[] hotmailDomains = new String[]
    {
        "@hotmail.com", "@msn.com", "@live.com"
    };

    public static final String[] sbcDomains = new String[]
    {
        "@sbcglobal.net"
    };

    public static final String[] rogersDomains = new String[]
    {
        "@rogers.com", "@nl.rogers.com"
    };

    public static String defaultDomain = "";

    // Provider records, ';'-separated. Column 0 is the lookup key, column 2 is replaced by the
    // server url of the current environment. Rows 12-28 are unfilled build templates.
    private static final String[] providerRecords =
    {
        "emailYMail;PROVIDER_NAME_YAHOO;@NET_URL_0@;2;1;1;3;0;0;0;http://search.portal.example/search;32;32;300;0;0;0;0;0;0;0;Yahoo;0;2;1",
        "emailwindows_live;PROVIDER_NAME_HOTMAIL;@NET_URL_1@;1;2;1;2;0;1;1;0;64;16;300;0;0;0;0;0;0;0;Hotmail;0;1;0",
        "emailAOL;PROVIDER_NAME_AOL;@NET_URL_2@;0;3;1;0;0;1;2;0;300;300;300;0;0;0;0;0;0;0;Aol;0;2;1",
        "emailAIM;PROVIDER_NAME_AIM;@NET_URL_3@;5;4;1;1;0;1;3;0;97;16;300;0;0;0;0;0;0;0;Aim;0;0;1",

        "emailSBCYahoo;PROVIDER_NAME_SBCYAHOO;@NET_URL_4@;4;5;1;5;0;0;4;0;300;300;300;0;0;0;0;0;0;0;SBCYahoo;0;1;1",
        "emailbellsouth;PROVIDER_NAME_BELLSOUTH;@NET_URL_6@;6;6;1;6;0;1;6;0;300;300;300;0;0;0;0;0;0;0;bellsouth;0;0;1",

        "emailEarthlink;PROVIDER_NAME_EARTHLINK;@NET_URL_7@;3;7;1;0;1;1;9;0;300;300;300;0;0;0;0;0;0;0;earthlink;1;0;1",
        "emailComcast;PROVIDER_NAME_COMCAST;@NET_URL_8@;3;8;1;0;1;1;10;0;300;300;300;0;0;0;0;0;0;0;comcast;1;0;1",
        "emailNetZero;PROVIDER_NAME_NETZERO;@NET_URL_9@;3;9;1;0;1;1;11;0;300;300;300;0;0;0;0;0;0;0;netzero;1;0;1",
        "emailMindSpring;PROVIDER_NAME_MINDSPRING;@NET_URL_10@;3;10;1;0;1;1;12;0;300;300;300;0;0;0;0;0;0;0;mindspring;1;0;1",
        "emailJuno;PROVIDER_NAME_JUNO;@NET_URL_11@;3;11;1;0;1;1;13;0;300;300;300;0;0;0;0;0;0;0;juno;1;0;1",
        "email${net.12.set.name};${net.12.name};@NET_URL_12@;${net.12.brand};${net.12.prepopulate};${net.12.default.enable.notifications};${net.12.SelIconIndex};${net.12.isGeneric};${net.12.can.save.pwd};${net.12.providerID};${net.12.providerPortalUrl};${net.12.length.username};${net.12.length.password};${net.12.length.subject};${net.12.disable_enhanced_password};${net.12.default_signature_on_off};${net.12.display_unseen_messages};${net.12.display_sender_email_address};${net.12.copy_email_to_trash_before_delete};${net.12.uses_virtual_trash_mailbox};${net.12.uses_local_sent_mailbox};${net.12.external_service_name};${net.12.isUnbranded};${net.12.support.other.domains};${net.12.softkey_gradient_vertical}",
        "email${net.13.set.name};${net.13.name};@NET_URL_13@;${net.13.brand};${net.13.prepopulate};${net.13.default.enable.notifications};${net.13.SelIconIndex};${net.13.isGeneric};${net.13.can.save.pwd};${net.13.providerID};${net.13.providerPortalUrl};${net.13.length.username};${net.13.length.password};${net.13.length.subject};${net.13.disable_enhanced_password};${net.13.default_signature_on_off};${net.13.display_unseen_messages};${net.13.display_sender_email_address};${net.13.copy_email_to_trash_before_delete};${net.13.uses_virtual_trash_mailbox};${net.13.uses_local_sent_mailbox};${net.13.external_service_name};${net.13.isUnbranded};${net.13.support.other.domains};${net.13.softkey_gradient_vertical}",
        "email${net.14.set.name};${net.14.name};@NET_URL_14@;${net.14.brand};${net.14.prepopulate};${net.14.default.enable.notifications};${net.14.SelIconIndex};${net.14.isGeneric};${net.14.can.save.pwd};${net.14.providerID};${net.14.providerPortalUrl};${net.14.length.username};${net.14.length.password};${net.14.length.subject};${net.14.disable_enhanced_password};${net.14.default_signature_on_off};${net.14.display_unseen_messages};${net.14.display_sender_email_address};${net.14.copy_email_to_trash_before_delete};${net.14.uses_virtual_trash_mailbox};${net.14.uses_local_sent_mailbox};${net.14.external_service_name};${net.14.isUnbranded};${net.14.support.other.domains};${net.14.softkey_gradient_vertical}",
        "email${net.15.set.name};${net.15.name};@NET_URL_15@;${net.15.brand};${net.15.prepopulate};${net.15.default.enable.notifications};${net.15.SelIconIndex};${net.15.isGeneric};${net.15.can.save.pwd};${net.15.providerID};${net.15.providerPortalUrl};${net.15.length.username};${net.15.length.password};${net.15.length.subject};${net.15.disable_enhanced_password};${net.15.default_signature_on_off};${net.15.display_unseen_messages};${net.15.display_sender_email_address};${net.15.copy_email_to_trash_before_delete};${net.15.uses_virtual_trash_mailbox};${net.15.uses_local_sent_mailbox};${net.15.external_service_name};${net.15.isUnbranded};${net.15.support.other.domains};${net.15.softkey_gradient_vertical}",
        "email${net.16.set.name};${net.16.name};@NET_URL_16@;${net.16.brand};${net.16.prepopulate};${net.16.default.enable.notifications};${net.16.SelIconIndex};${net.16.isGeneric};${net.16.can.save.pwd};${net.16.providerID};${net.16.providerPortalUrl};${net.16.length.username};${net.16.length.password};${net.16.length.subject};${net.16.disable_enhanced_password};${net.16.default_signature_on_off};${net.16.display_unseen_messages};${net.16.display_sender_email_address};${net.16.copy_email_to_trash_before_delete};${net.16.uses_virtual_trash_mailbox};${net.16.uses_local_sent_mailbox};${net.16.external_service_name};${net.16.isUnbranded};${net.16.support.other.domains};${net.16.softkey_gradient_vertical}",
        "email${net.17.set.name};${net.17.name};@NET_URL_17@;${net.17.brand};${net.17.prepopulate};${net.17.default.enable.notifications};${net.17.SelIconIndex};${net.17.isGeneric};${net.17.can.save.pwd};${net.17.providerID};${net.17.providerPortalUrl};${net.17.length.username};${net.17.length.password};${net.17.length.subject};${net.17.disable_enhanced_password};${net.17.default_signature_on_off};${net.17.display_unseen_messages};${net.17.display_sender_email_address};${net.17.copy_email_to_trash_before_delete};${net.17.uses_virtual_trash_mailbox};${net.17.uses_local_sent_mailbox};${net.17.external_service_name};${net.17.isUnbranded};${net.17.support.other.domains};${net.17.softkey_gradient_vertical}",
        "email${net.18.set.name};${net.18.name};@NET_URL_18@;${net.18.brand};${net.18.prepopulate};${net.18.default.enable.notifications};${net.18.SelIconIndex};${net.18.isGeneric};${net.18.can.save.pwd};${net.18.providerID};${net.18.providerPortalUrl};${net.18.length.username};${net.18.length.password};${net.18.length.subject};${net.18.disable_enhanced_password};${net.18.default_signature_on_off};${net.18.display_unseen_messages};${net.18.display_sender_email_address};${net.18.copy_email_to_trash_before_delete};${net.18.uses_virtual_trash_mailbox};${net.18.uses_local_sent_mailbox};${net.18.external_service_name};${net.18.isUnbranded};${net.18.support.other.domains};${net.18.softkey_gradient_vertical}",
        "email${net.19.set.name};${net.19.name};@NET_URL_19@;${net.19.brand};${net.19.prepopulate};${net.19.default.enable.notifications};${net.19.SelIconIndex};${net.19.isGeneric};${net.19.can.save.pwd};${net.19.providerID};${net.19.providerPortalUrl};${net.19.length.username};${net.19.length.password};${net.19.length.subject};${net.19.disable_enhanced_password};${net.19.default_signature_on_off};${net.19.display_unseen_messages};${net.19.display_sender_email_address};${net.19.copy_email_to_trash_before_delete};${net.19.uses_virtual_trash_mailbox};${net.19.uses_local_sent_mailbox};${net.19.external_service_name};${net.19.isUnbranded};${net.19.support.other.domains};${net.19.softkey_gradient_vertical}",
        "email${net.20.set.name};${net.20.name};@NET_URL_20@;${net.20.brand};${net.20.prepopulate};${net.20.default.enable.notifications};${net.20.SelIconIndex};${net.20.isGeneric};${net.20.can.save.pwd};${net.20.providerID};${net.20.providerPortalUrl};${net.20.length.username};${net.20.length.password};${net.20.length.subject};${net.20.disable_enhanced_password};${net.20.default_signature_on_off};${net.20.display_unseen_messages};${net.20.display_sender_email_address};${net.20.copy_email_to_trash_before_delete};${net.20.uses_virtual_trash_mailbox};${net.20.uses_local_sent_mailbox};${net.20.external_service_name};${net.20.isUnbranded};${net.20.support.other.domains};${net.20.softkey_gradient_vertical}",
        "email${net.21.set.name};${net.21.name};@NET_URL_21@;${net.21.brand};${net.21.prepopulate};${net.21.default.enable.notifications};${net.21.SelIconIndex};${net.21.isGeneric};${net.21.can.save.pwd};${net.21.providerID};${net.21.providerPortalUrl};${net.21.length.username};${net.21.length.password};${net.21.length.subject};${net.21.disable_enhanced_password};${net.21.default_signature_on_off};${net.21.display_unseen_messages};${net.21.display_sender_email_address};${net.21.copy_email_to_trash_before_delete};${net.21.uses_virtual_trash_mailbox};${net.21.uses_local_sent_mailbox};${net.21.external_service_name};${net.21.isUnbranded};${net.21.support.other.domains};${net.21.softkey_gradient_vertical}",
        "email${net.22.set.name};${net.22.name};@NET_URL_22@;${net.22.brand};${net.22.prepopulate};${net.22.default.enable.notifications};${net.22.SelIconIndex};${net.22.isGeneric};${net.22.can.save.pwd};${net.22.providerID};${net.22.providerPortalUrl};${net.22.length.username};${net.22.length.password};${net.22.length.subject};${net.22.disable_enhanced_password};${net.22.default_signature_on_off};${net.22.display_unseen_messages};${net.22.display_sender_email_address};${net.22.copy_email_to_trash_before_delete};${net.22.uses_virtual_trash_mailbox};${net.22.uses_local_sent_mailbox};${net.22.external_service_name};${net.22.isUnbranded};${net.22.support.other.domains};${net.22.softkey_gradient_vertical}",
        "email${net.23.set.name};${net.23.name};@NET_URL_23@;${net.23.brand};${net.23.prepopulate};${net.23.default.enable.notifications};${net.23.SelIconIndex};${net.23.isGeneric};${net.23.can.save.pwd};${net.23.providerID};${net.23.providerPortalUrl};${net.23.length.username};${net.23.length.password};${net.23.length.subject};${net.23.disable_enhanced_password};${net.23.default_signature_on_off};${net.23.display_unseen_messages};${net.23.display_sender_email_address};${net.23.copy_email_to_trash_before_delete};${net.23.uses_virtual_trash_mailbox};${net.23.uses_local_sent_mailbox};${net.23.external_service_name};${net.23.isUnbranded};${net.23.support.other.domains};${net.23.softkey_gradient_vertical}",
        "email${net.24.set.name};${net.24.name};@NET_URL_24@;${net.24.brand};${net.24.prepopulate};${net.24.default.enable.notifications};${net.24.SelIconIndex};${net.24.isGeneric};${net.24.can.save.pwd};${net.24.providerID};${net.24.providerPortalUrl};${net.24.length.username};${net.24.length.password};${net.24.length.subject};${net.24.disable_enhanced_password};${net.24.default_signature_on_off};${net.24.display_unseen_messages};${net.24.display_sender_email_address};${net.24.copy_email_to_trash_before_delete};${net.24.uses_virtual_trash_mailbox};${net.24.uses_local_sent_mailbox};${net.24.external_service_name};${net.24.isUnbranded};${net.24.support.other.domains};${net.24.softkey_gradient_vertical}",
        "email${net.25.set.name};${net.25.name};@NET_URL_25@;${net.25.brand};${net.25.prepopulate};${net.25.default.enable.notifications};${net.25.SelIconIndex};${net.25.isGeneric};${net.25.can.save.pwd};${net.25.providerID};${net.25.providerPortalUrl};${net.25.length.username};${net.25.length.password};${net.25.length.subject};${net.25.disable_enhanced_password};${net.25.default_signature_on_off};${net.25.display_unseen_messages};${net.25.display_sender_email_address};${net.25.copy_email_to_trash_before_delete};${net.25.uses_virtual_trash_mailbox};${net.25.uses_local_sent_mailbox};${net.25.external_service_name};${net.25.isUnbranded};${net.25.support.other.domains};${net.25.softkey_gradient_vertical}",
        "email${net.26.set.name};${net.26.name};@NET_URL_26@;${net.26.brand};${net.26.prepopulate};${net.26.default.enable.notifications};${net.26.SelIconIndex};${net.26.isGeneric};${net.26.can.save.pwd};${net.26.providerID};${net.26.providerPortalUrl};${net.26.length.username};${net.26.length.password};${net.26.length.subject};${net.26.disable_enhanced_password};${net.26.default_signature_on_off};${net.26.display_unseen_messages};${net.26.display_sender_email_address};${net.26.copy_email_to_trash_before_delete};${net.26.uses_virtual_trash_mailbox};${net.26.uses_local_sent_mailbox};${net.26.external_service_name};${net.26.isUnbranded};${net.26.support.other.domains};${net.26.softkey_gradient_vertical}",
        "email${net.27.set.name};${net.27.name};@NET_URL_27@;${net.27.brand};${net.27.prepopulate};${net.27.default.enable.notifications};${net.27.SelIconIndex};${net.27.isGeneric};${net.27.can.save.pwd};${net.27.providerID};${net.27.providerPortalUrl};${net.27.length.username};${net.27.length.password};${net.27.length.subject};${net.27.disable_enhanced_password};${net.27.default_signature_on_off};${net.27.display_unseen_messages};${net.27.display_sender_email_address};${net.27.copy_email_to_trash_before_delete};${net.27.uses_virtual_trash_mailbox};${net.27.uses_local_sent_mailbox};${net.27.external_service_name};${net.27.isUnbranded};${net.27.support.other.domains};${net.27.softkey_gradient_vertical}",
        "email${net.28.set.name};${net.28.name};@NET_URL_28@;${net.28.brand};${net.28.prepopulate};${net.28.default.enable.notifications};${net.28.SelIconIndex};${net.28.isGeneric};${net.28.can.save.pwd};${net.28.providerID};${net.28.providerPortalUrl};${net.28.length.username};${net.28.length.password};${net.28.length.subject};${net.28.disable_enhanced_password};${net.28.default_signature_on_off};${net.28.display_unseen_messages};${net.28.display_sender_email_address};${net.28.copy_email_to_trash_before_delete};${net.28.uses_virtual_trash_mailbox};${net.28.uses_local_sent_mailbox};${net.28.external_service_name};${net.28.isUnbranded};${net.28.support.other.domains};${net.28.softkey_gradient_vertical}"
    };

    // Server urls per provider record, one column per environment: prod;ppe;int;qa
    private static final String[] providerUrlRecords =
    {
        "http://yahoo-mail.carrier.example:80;http://yahoo.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://hotmail-mail.carrier.example:80;http://hotmail.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://aol-mail.carrier.example:80;http://aol.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://aim-mail.carrier.example:80;http://aim.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",

        "http://sbcyahoo-mail.carrier.example:80;http://yahoo.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://bellsouth-mail.carrier.example:80;http://bellsouth.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",

        "http://earthlink.mail.carrier.example:80;http://bellsouth.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://comcast.mail.carrier.example:80;http://bellsouth.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://netzero.mail.carrier.example:80;http://bellsouth.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://mindspring.mail.carrier.example:80;http://bellsouth.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "http://juno.mail.carrier.example:80;http://bellsouth.mailservice.example:80;http://int.mailservice.example:80;http://func.mailservice.example:80",
        "${net.12.url.env.prod};${net.12.url.env.ppe};${net.12.url.env.int};${net.12.url.env.qa}",
        "${net.13.url.env.prod};${net.13.url.env.ppe};${net.13.url.env.int};${net.13.url.env.qa}",
        "${net.14.url.env.prod};${net.14.url.env.ppe};${net.14.url.env.int};${net.14.url.env.qa}",
        "${net.15.url.env.prod};${net.15.url.env.ppe};${net.15.url.env.int};${net.15.url.env.qa}",
        "${net.16.url.env.prod};${net.16.url.env.ppe};${net.16.url.env.int};${net.16.url.env.qa}",
        "${net.17.url.env.prod};${net.17.url.env.ppe};${net.17.url.env.int};${net.17.url.env.qa}",
        "${net.18.url.env.prod};${net.18.url.env.ppe};${net.18.url.env.int};${net.18.url.env.qa}",
        "${net.19.url.env.prod};${net.19.url.env.ppe};${net.19.url.env.int};${net.19.url.env.qa}",
        "${net.20.url.env.prod};${net.20.url.env.ppe};${net.20.url.env.int};${net.20.url.env.qa}",
        "${net.21.url.env.prod};${net.21.url.env.ppe};${net.21.url.env.int};${net.21.url.env.qa}",
        "${net.22.url.env.prod};${net.22.url.env.ppe};${net.22.url.env.int};${net.22.url.env.qa}",
        "${net.23.url.env.prod};${net.23.url.env.ppe};${net.23.url.env.int};${net.23.url.env.qa}",
        "${net.24.url.env.prod};${net.24.url.env.ppe};${net.24.url.env.int};${net.24.url.env.qa}",
        "${net.25.url.env.prod};${net.25.url.env.ppe};${net.25.url.env.int};${net.25.url.env.qa}",
        "${net.26.url.env.prod};${net.26.url.env.ppe};${net.26.url.env.int};${net.26.url.env.qa}",
        "${net.27.url.env.prod};${net.27.url.env.ppe};${net.27.url.env.int};${net.27.url.env.qa}",
        "${net.28.url.env.prod};${net.28.url.env.ppe};${net.28.url.env.int};${net.28.url.env.qa}"
    };

    /**
     * One row per providerRecords entry, split on ';' by buildTables. Row i here and row i of
     * urlTable describe the same provider. Column 2 is overwritten with the url for envSlot,
     * column 0 keeps the "email"-prefixed key that findProviderRow matches, and column 9 holds the
     * provider id that providerNameFor compares.
     */
    private static String[][] providerTable;
    /**
     * One row per providerUrlRecords entry, four columns wide; only the envSlot column is copied
     * into providerTable.
     */
    private static String[][] urlTable;
    /**
     * Both get the same value in initialize, 0 to 3, naming the prod, ppe, int or qa url column;
     * buildTables and getEnvEntry read envSlot, so it has to be set before buildTables runs.
     */
    private static int envIndex, envSlot;
    /**
     * Read from the MIDlet-Version attribute in initialize, with a placeholder text when the
     * attribute is absent.
     */
    public static String appVersion;
    // The keys typed on the main screen, kept as setting 13.
    public static String keyBuffer;

    /**
     * Set by every settings setter and by upgradeConfig, and cleared only when writing GLOBALCONF
     * succeeds, so after a failed write it stays set and the next flushConfig tries again.
     */
    private static boolean dirty = false;
    /**
     * The 24 settings from the GLOBALCONF record: 0 is the selected account index, 5 the feature
     * bit mask, 11 the provider flag bits and 15 the password salt. A stored array whose length is
     * neither 12 nor 24 makes initialize wipe the stores.
     */
    private static String[] globalConf;
    /**
     * Holds the ACCT- records together with GLOBALCONF and RMSVersion; each method opens it with
     * setOpen(true) just before its reads or writes and closes it right after.
     */
    private static RmsStore store;

    // Provider rows without their key column: 0 display name, 1 server url, 2 brand,
    // 7 can save password, 8 provider id, 12 max subject length.
    private static String[][] accounts;
    /**
     * Account records as String arrays of 31 fields. The element at position i is written under
     * "ACCT-" followed by i, so removeAccount renumbers the keys to keep positions and keys in
     * step.
     */
    private static Vector accountList = null;
    /**
     * Created by the first addListener; notifyListeners and hasListener treat null as an empty
     * registry.
     */
    private static Vector listeners = null;
    /**
     * Paired by position with draftStoreNames and storeCheckFlags in checkStores: an old store
     * found under draftStoreNames[i] is handled with specialStoreNames[i] and storeCheckFlags[i].
     * The three arrays must keep the same length and order.
     */
    public static String[] specialStoreNames = new String[]
    {
        "OZEMAIL-SPECIAL-FILE-USER-DATA", "LD@((%##!#!#_Sent", "ACCT-", "HTTPCOOKIES"
    };
    /**
     * Store names that checkStores looks for among the existing record stores; the position of a
     * match indexes the two paired arrays.
     */
    private static String[] draftStoreNames = new String[]
    {
        "!@$234*@_DRAFTS_FOLDER", "!@$234*@_GLOBAL_SENT_LIST", "!@$234*@_GLOBAL_CONF", "!@$234*@_MISC_TRANSPORT"
    };
    /**
     * When the flag of a found store is true, checkStores wipes every store instead of moving that
     * one; only the third entry is true.
     */
    private static boolean[] storeCheckFlags = new boolean[]
    {
        false, false, true, false
    };

    /**
     * These constants are Localizer string ids. initialize maps each PROVIDER_NAME_ key found in
     * column 1 of the provider rows to one of them through providerCodes, and the accounts rows
     * then carry the localized text.
     */
    private static final short IDX_PROVIDER_NAME_AIM = 16;
    private static final short IDX_PROVIDER_NAME_AOL = 17;
    private static final short IDX_PROVIDER_NAME_BELLSOUTH = 19;
    private static final short IDX_PROVIDER_NAME_GENERIC_POP = 25;
    private static final short IDX_PROVIDER_NAME_HOTMAIL = 27;
    private static final short IDX_PROVIDER_NAME_ROGERS = 35;
    private static final short IDX_PROVIDER_NAME_SBCYAHOO = 38;
    private static final short IDX_PROVIDER_NAME_YAHOO = 43;

    private static final short IDX_PROVIDER_NAME_EARTHLINK = 24;
    private static final short IDX_PROVIDER_NAME_COMCAST = 21;
    private static final short IDX_PROVIDER_NAME_NETZERO = 32;
    private static final short IDX_PROVIDER_NAME_MINDSPRING = 31;
    private static final short IDX_PROVIDER_NAME_JUNO = 29;
    private static final short IDX_PROVIDER_NAME_ADELPHIA = 15;

    private static final short IDX_PROVIDER_NAME_ATT = 18;
    private static final short IDX_PROVIDER_NAME_CHARTER = 20;
    private static final short IDX_PROVIDER_NAME_COX = 23;
    private static final short IDX_PROVIDER_NAME_COMPUSERVE = 22;
    private static final short IDX_PROVIDER_NAME_GMAIL = 26;
    private static final short IDX_PROVIDER_NAME_MAC = 30;
    private static final short IDX_PROVIDER_NAME_OPTIMUM = 33;
    private static final short IDX_PROVIDER_NAME_ROADRUNNER = 34;
    private static final short IDX_PROVIDER_NAME_SBCGLOBAL = 37;
    private static final short IDX_PROVIDER_NAME_VERIZON = 40;
    private static final short IDX_PROVIDER_NAME_HOTPOP = 28;
    private static final short IDX_PROVIDER_NAME_TELUS = 36;
    private static final short IDX_PROVIDER_NAME_SYMPATICO = 39;
    private static final short IDX_PROVIDER_NAME_WHITELABEL = 42;
    private static final short IDX_PROVIDER_NAME_VIDEOTRON = 41;

    /**
     * Filled during initialize with PROVIDER_NAME_ keys mapped to Short string ids. Every column 1
     * key of a row that is used must be present here, because the lookups in initialize and
     * providerNameFor unbox the result without a null check.
     */
    private static final Hashtable providerCodes = new Hashtable();

    // Account record fields (records hold 31 fields; field 0 is the provider id).
    private static final short IDX_ACCT_NAME = 4;
    /**
     * Field 5 is also part of the password salt, so it must be set before encryptPassword runs and
     * must keep its value for the stored password to decrypt.
     */
    private static final short IDX_ACCOUNT_ADDRESS = 5;
    /**
     * Reads and writes of field 6 through getAccountString and setAccountField pass through
     * decryptPassword and encryptPassword; the record array itself only ever holds the encrypted
     * form.
     */
    private static final short IDX_ACCOUNT_PASSWORD = 6;
    /**
     * hasDomainAt returns true when this field is empty.
     */
    private static final short IDX_ALIAS = 9;
    private static final short IDX_ACCOUNT_LOGIN = 10;

    /**
     * Holds the provider key index chosen by selectProvider and returned by getProtocol;
     * Integer.MAX_VALUE means none has been chosen yet. It indexes providerKeys and is not a count
     * of accounts.
     */
    private static int maxAccounts = Integer.MAX_VALUE;
    private static final int[] tabColorsNormal = new int[]
    {
        0x8FDE, 0x4E82, 0xFFFFFF
    };
    private static final int[] tabColorsSelected = new int[]
    {
        0x8FDE, 0x4E82, 0xFFFFFF
    };
    private static final int[] tabColorsWarm = new int[]
    {
        0xFFEB87, 0xFF7F00, 0x000000
    };
    private static final int[] dialogColors = new int[]
    {
        0xAFCFED, 0xffffff
    };
    private static final int[] menuColors = new int[]
    {
        0xC0CFDD, 0xffffff
    };
    private static final int[] bannerColors =
    {
        0xC66C0DD, 0xffffff
    };
    private static final int[] menuColorList =
    {
        0xC1C1C1, 0xffffff
    };
    private static final int[][] bannerColorSets = new int[][]
    {
        dialogColors, menuColors, bannerColors
    };

    /**
     * Passed to StringUtil.initLocaleTables by initResources and, together with softkeyImageKeys,
     * registered by initialize through StringUtil.registerStrings.
     */
    private static final String[] iconDirs = new String[]
    {
        "db", "wm", "icons", "anim", "notif", "db_tab", "s_icon", "n_icon", "folder"
    };

    /**
     * Handed to StringUtil.initLocaleTables by initResources along with the icon directories and
     * provider keys.
     */
    private static final String[] imageKeys = new String[]
    {
        "app",
        "about",
        "dlg",
        "icons_prov",
        "op_logo",
        "bg",
        "ud",
        "sfk_bg",
        "sfk_option_key",
        "rsa_logo",
        "tab",
        "popup_menu",
        "cb_rb",
        "add_account",
        "case_sensitive",
        "tips_icon",
        "tips_text",
        "tips_prog",
        "newmail",
        "op_logo_about", "op_logo",
        "other_prov", "about_msn", "tips_text_yahoo", "about_other_lang",
        "at", "collapse", "expand", "arrows", "shortcuts", "signin", "ac_icon", "ad_icon",
        "an_icon"
    };

    /**
     * Registered first by initialize, ahead of the iconDirs entries, in one Vector passed to
     * StringUtil.registerStrings.
     */
    private static final String[] softkeyImageKeys = new String[]
    {
        "sfk_bg", "sfk_option_key", "tab"
    };

    public static int backgroundColor = 0x111060;

    /**
     * Built from Localizer strings by formatDate on first use and reused while non-null; slots are
     * indexed by the Calendar month constants 0 to 11.
     */
    private static String[] monthAbbrevs = null;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday sits in slot 0 and Saturday in slot 6.
     */
    private static String[] dayAbbrevs = null;

    /**
     * Builds the factory settings array used by resetStores for a wipe and by upgradeConfig for
     * the settings a 12-entry configuration lacks.
     */
    private static String[] defaultConfig()
    {
        // The length must stay 24: initialize wipes the stores for any stored configuration whose
        // length is not 24 after upgrading, and the loop below checks that each slot got a value.
        String[] ret = new String[24];
        ret[0] = "0";
        ret[1] = "0";
        ret[2] = "0";
        ret[3] = "1";
        ret[4] = "5";
        ret[5] = "0";
        ret[6] = "0";
        ret[7] = "1";
        ret[8] = "1";
        ret[9] = "0";
        ret[11] = "0";
        ret[10] = "0";
        ret[12] = "0";
        ret[13] = "0";
        // Slots 14 to 16 and 19 start at "-1"; resetStores replaces slot 15 with a random number
        // right after calling this method.
        ret[14] = "-1";
        ret[15] = "-1";
        ret[16] = "-1";
        ret[17] = "";
        ret[18] = "0";
        ret[19] = "-1";
        ret[20] = "0";
        ret[21] = "0";
        ret[22] = "1";
        ret[23] = "1";

        // Throws NullPointerException if any of the 24 slots was left unassigned, so a slot added
        // without a value fails at the first reset instead of storing a null setting.
        for (int i = 0; i < 24; i++)
        {
            if (ret[i] == null)
            {
                throw new NullPointerException();
            }
        }
        return ret;
    }

    /**
     * Registers the image keys, icon directories and provider keys with StringUtil, using
     * "generic" as the fallback key; initialize does not call it, so callers run it separately.
     */
    public static void initResources()
    {
        StringUtil.initLocaleTables(imageKeys, iconDirs, providerKeys, "generic");
    }

    // Returns the provider record with the given key, without its key column.
    private static String[] findProviderRow(String providerName)
    {
        // The result is one slot shorter than a table row because the key column is dropped, so
        // table column 1 becomes field 0; that is why every accounts field number is the table
        // column minus one.
        String[] returnRecord = new String[providerTable[0].length - 1];
        for (int i = 0; i < providerTable.length; i++)
        {
            if (providerName.equals(providerTable[i][0]))
            {
                int k = 0;
                for (int j = 1; j < providerTable[i].length; ++j)
                {
                    returnRecord[k++] = providerTable[i][j];
                }
                return returnRecord;
            }
        }
        // Reached when no row carries the key; with the providerNames shown every "email"-prefixed
        // name has a row.
        return null;
    }

    private static void buildTables()
    {
        providerTable = new String[providerRecords.length][];
        for (int i = 0; i < providerRecords.length; i++)
        {
            providerTable[i] = StringUtil.split(providerRecords[i]);
        }
        urlTable = new String[providerUrlRecords.length][];
        for (int i = 0; i < providerUrlRecords.length; i++)
        {
            urlTable[i] = StringUtil.split(providerUrlRecords[i]);
        }
        // Rows are paired by index, so providerUrlRecords needs an entry for every providerRecords
        // entry in the same order; with envSlot 1, provider row 0 receives the second ';' column
        // of url row 0.
        for (int i = 0; i < providerRecords.length; i++)
        {
            providerTable[i][2] = urlTable[i][envSlot];
        }
    }

    /**
     * Picks the current environment's column from any ';'-split record laid out like a urlTable
     * row.
     */
    public static String getEnvEntry(String[] record)
    {
        return (record[envSlot]);
    }

    /**
     * Takes a provider id as a string and compares it with column 9 of the raw table, then turns
     * that row's column 1 key into localized text through providerCodes. Example: "9" finds the
     * row whose column 9 is 9 and returns the Localizer string mapped to its key; no match gives
     * an empty string.
     */
    public static String providerNameFor(String domain)
    {
        for (int i = 0; i < providerTable.length; i++)
        {
            if (domain.equals(providerTable[i][9]))
            {
                Short providerID = (Short) providerCodes.get(providerTable[i][1]);
                return Localizer.getString(providerID.shortValue());
            }
        }
        return "";
    }

    /**
     * Loads in a fixed order: string keys and Localizer, provider codes, environment, store
     * migration, provider tables, then settings and account records. Returns false only for an
     * unknown ProjectEnv value, before any store is opened; a corrupt account record wipes the
     * stores and still returns true.
     */
    public final static synchronized boolean initialize()
    {
        Vector vec = new Vector();
        for (int i = 0; i < softkeyImageKeys.length; i++)
        {
            vec.addElement(softkeyImageKeys[i]);
        }
        for (int i = 0; i < iconDirs.length; i++)
        {
            vec.addElement(iconDirs[i]);
        }

        // The Localizer must be ready before the provider rows are localized further down.
        Localizer.initOnce();
        providerCodes.put("PROVIDER_NAME_AIM", new Short(IDX_PROVIDER_NAME_AIM));
        providerCodes.put("PROVIDER_NAME_AOL", new Short(IDX_PROVIDER_NAME_AOL));
        providerCodes.put("PROVIDER_NAME_BELLSOUTH", new Short(IDX_PROVIDER_NAME_BELLSOUTH));
        providerCodes.put("PROVIDER_NAME_GEN", new Short(IDX_PROVIDER_NAME_GENERIC_POP));
        providerCodes.put("PROVIDER_NAME_HOTMAIL", new Short(IDX_PROVIDER_NAME_HOTMAIL));
        providerCodes.put("PROVIDER_NAME_ROGERS", new Short(IDX_PROVIDER_NAME_ROGERS));
        providerCodes.put("PROVIDER_NAME_SBCYAHOO", new Short(IDX_PROVIDER_NAME_SBCYAHOO));
        providerCodes.put("PROVIDER_NAME_YAHOO", new Short(IDX_PROVIDER_NAME_YAHOO));

        providerCodes.put("PROVIDER_NAME_EARTHLINK", new Short(IDX_PROVIDER_NAME_EARTHLINK));
        providerCodes.put("PROVIDER_NAME_COMCAST", new Short(IDX_PROVIDER_NAME_COMCAST));
        providerCodes.put("PROVIDER_NAME_NETZERO", new Short(IDX_PROVIDER_NAME_NETZERO));
        providerCodes.put("PROVIDER_NAME_MINDSPRING", new Short(IDX_PROVIDER_NAME_MINDSPRING));
        providerCodes.put("PROVIDER_NAME_JUNO", new Short(IDX_PROVIDER_NAME_JUNO));
        providerCodes.put("PROVIDER_NAME_ADELPHIA", new Short(IDX_PROVIDER_NAME_ADELPHIA));
        providerCodes.put("PROVIDER_NAME_ATT", new Short(IDX_PROVIDER_NAME_ATT));
        providerCodes.put("PROVIDER_NAME_CHARTER", new Short(IDX_PROVIDER_NAME_CHARTER));
        providerCodes.put("PROVIDER_NAME_COX", new Short(IDX_PROVIDER_NAME_COX));
        providerCodes.put("PROVIDER_NAME_COMPUSERVE", new Short(IDX_PROVIDER_NAME_COMPUSERVE));
        providerCodes.put("PROVIDER_NAME_GMAIL", new Short(IDX_PROVIDER_NAME_GMAIL));
        providerCodes.put("PROVIDER_NAME_MAC", new Short(IDX_PROVIDER_NAME_MAC));
        providerCodes.put("PROVIDER_NAME_OPTIMUM", new Short(IDX_PROVIDER_NAME_OPTIMUM));
        providerCodes.put("PROVIDER_NAME_ROADRUNNER", new Short(IDX_PROVIDER_NAME_ROADRUNNER));
        providerCodes.put("PROVIDER_NAME_SBCGLOBAL", new Short(IDX_PROVIDER_NAME_SBCGLOBAL));
        providerCodes.put("PROVIDER_NAME_VERIZON", new Short(IDX_PROVIDER_NAME_VERIZON));
        providerCodes.put("PROVIDER_NAME_HOTPOP", new Short(IDX_PROVIDER_NAME_HOTPOP));
        providerCodes.put("PROVIDER_NAME_TELUS", new Short(IDX_PROVIDER_NAME_TELUS));
        providerCodes.put("PROVIDER_NAME_SYMPATICO", new Short(IDX_PROVIDER_NAME_SYMPATICO));
        providerCodes.put("PROVIDER_NAME_WHITELABEL", new Short(IDX_PROVIDER_NAME_WHITELABEL));
        providerCodes.put("PROVIDER_NAME_VIDEOTRON", new Short(IDX_PROVIDER_NAME_VIDEOTRON));

        StringUtil.registerStrings(vec);
        appVersion = StringUtil.getAttribute("MIDlet-Version", "*** UNDEFINED MIDlet-Version ***");

        // ProjectEnv selects the server url column: 0 prod, 1 ppe, 2 int, 3 qa
        String projectEnv = StringUtil.getAttribute("ProjectEnv", null);
        // An absent attribute selects the prod column. A present value must parse as an int or
        // Integer.parseInt throws out of initialize; 42 selects column 1, 73 column 3, 448 column
        // 2, 7763 column 0, and any other number returns false.
        if (projectEnv == null)
        {
            envIndex = 0;
        }
        else
        {
            switch (Integer.parseInt(projectEnv))
            {
                case 42:
                    envIndex = 1;
                    break;
                case 73:
                    envIndex = 3;
                    break;
                case 448:
                    envIndex = 2;
                    break;
                case 7763:
                    envIndex = 0;
                    break;
                default:
                    return (false);
            }
        }
        // envSlot has to be set here, before buildTables copies the urls into the provider rows.
        envSlot = envIndex;

        // Written back as the RMSVersion value after a 12-setting configuration is upgraded.
        short rmsVersion = 3;
        String OEMRMSVersion = "3";
        // The store must exist before checkStores, because resetStores, which checkStores may
        // call, writes GLOBALCONF and RMSVersion through it.
        store = new RmsStore("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");

        checkStores(OEMRMSVersion);

        buildTables();
        // accounts gets one row per providerNames entry in that order, so accounts[0] belongs to
        // the first listed provider and getProviderCount is 11 with the lists shown.
        Vector vecEntries = new Vector(providerNames.length);
        for (int i = 0; i < providerNames.length; i++)
        {
            String[] entry = null;
            entry = findProviderRow("email" + providerNames[i]);
            vecEntries.addElement(entry);
        }

        accounts = new String[vecEntries.size()][];
        for (int i = 0; i < vecEntries.size(); i++)
        {
            accounts[i] = (String[]) vecEntries.elementAt(i);
            // Field 0 of each row, the PROVIDER_NAME_ key, is replaced by its localized name;
            // findProviderRow returned a fresh array, so providerTable keeps the key.
            short providerCode = ((Short) providerCodes.get(accounts[i][0])).shortValue();
            accounts[i][0] = Localizer.getString(providerCode);
        }
        // With the rows shown, the first providerNames entry has provider id 0 in field 8, so
        // defaultProvider becomes 0.
        defaultProvider = (short) Integer.parseInt(accounts[0][8]);

        // OEMRMSVersion is "3", so expRmsVer ends up 3; -1 would remain only for a non-numeric
        // version text.
        short expRmsVer = -1;
        try
        {
            expRmsVer = Short.parseShort(OEMRMSVersion);
        }
        catch (NumberFormatException e)
        {
        }

        // Drops any list from an earlier initialize call so records are not loaded twice.
        if (accountList != null)
        {
            accountList.removeAllElements();
            accountList = null;
            System.gc();
        }
        accountList = new Vector();
        store.setOpen(true);
        globalConf = store.readArray("GLOBALCONF");
        String[] rmsVersion_arr = store.readArray("RMSVersion");
        store.setOpen(false);

        // 0 means the stored version matches, 1 an old "1.2" store whose records must be widened,
        // and 2 an unknown version that forces a wipe below.
        int storeCheck = checkStoreVersion(expRmsVer, rmsVersion_arr);
        boolean isUpgrade_v14 = (storeCheck == 1);
        if (isUpgrade_v14)
        {
            upgradeConfig();
            // During the 1.2 upgrade the store named by the first specialStoreNames entry is
            // cleared.
            RmsStore lStore = new RmsStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false);
            lStore.clear();
        }
        // A 12-setting configuration is grown to 24 and RMSVersion is rewritten as "3" when such a
        // record exists; storeCheck then becomes 0 so the records load as current rather than
        // being wiped or widened.
        boolean isUpgrade_notif_option = (globalConf != null && globalConf.length == 12);
        if (isUpgrade_notif_option)
        {
            upgradeConfig();
            if (rmsVersion_arr != null && rmsVersion_arr.length > 0)
            {
                store.setOpen(true);
                rmsVersion_arr[0] = String.valueOf(rmsVersion);
                store.writeArray("RMSVersion", rmsVersion_arr);
                store.setOpen(false);
            }
            storeCheck = 0;
        }

        // After the upgrades a usable configuration has exactly 24 settings; anything else, or an
        // unknown store version, wipes every store and leaves no accounts.
        boolean reset = (globalConf == null || globalConf.length != 24);
        if (reset || storeCheck == 2)
        {
            resetStores(OEMRMSVersion);
        }
        else
        {
            int i = 0;
            boolean error_bool = false;
            String[] acct;
            // Reads ACCT-0, ACCT-1 and onward until the first missing or empty record, so stored
            // keys must be contiguous from 0.
            while (true)
            {
                store.setOpen(true);
                acct = store.readArray("ACCT-" + i);
                store.setOpen(false);
                if (acct == null || acct.length <= 0)
                    break;
                try
                {
                    // The stored url and brand are refreshed from the current provider rows on
                    // every start, so an environment change reaches existing accounts;
                    // getAccountField gives an empty string for an id with no provider row.
                    int accountID = Integer.parseInt(acct[0]);
                    acct[2] = getAccountField(accountID, (short) 1);
                    acct[3] = getAccountField(accountID, (short) 2);
                }
                catch (ArrayIndexOutOfBoundsException ex)
                {
                    resetStores(OEMRMSVersion);
                    error_bool = true;
                    break;
                }
                catch (NumberFormatException e)
                {
                    resetStores(OEMRMSVersion);
                    error_bool = true;
                    break;
                }
                if (storeCheck == 1)
                {
                    // widen the old record to 31 fields
                    String[] acctNew = new String[31];
                    for (int j = 0; j < acct.length; ++j)
                    {
                        acctNew[j] = acct[j];
                    }
                    int providerCode = Integer.parseInt(acctNew[0]);

                    // Field 19 gets the off marker, 25 the provider's field 14 and 26 the
                    // Localizer text for codeTableUpperD, the same values addAccount gives a new
                    // account.
                    acctNew[19] = "off";
                    acctNew[20] = "";
                    acctNew[21] = "0";
                    acctNew[22] = "0";
                    acctNew[23] = "0";
                    acctNew[24] = "0";
                    acctNew[25] = getAccountField(Integer.parseInt(acct[0]), (short) 14);
                    acctNew[26] = Localizer.getString(Localizer.codeTableUpperD);
                    acctNew[27] = "";
                    acctNew[28] = "";
                    acctNew[1] = "";
                    acctNew[29] = "";
                    acctNew[30] = "";

                    acct = acctNew;
                }

                accountList.addElement(acct);
                i++;
            }
            // After a wipe resetStores has emptied accountList, so initialize returns with no
            // accounts and skips the upgrades below.
            if (error_bool)
            {
                return (true);
            }
            // Each widened record is written back so the store holds 31-field records before the
            // version is raised.
            if (storeCheck == 1)
            {
                for (i = 0; i < accountList.size(); i++)
                {
                    saveAccount(i);
                }

                // Walks from the end so removing an entry does not shift the ones still to visit;
                // accounts with both an empty alias and an empty address are dropped.
                for (i = accountList.size() - 1; i > -1; i--)
                {
                    if (hasDomainAt(i))
                    {
                        String address = getAccountString(i, IDX_ACCOUNT_ADDRESS);
                        if (StringUtil.isEmpty(address))
                        {
                            removeAccount(i);
                        }
                    }
                }
                // RMSVersion is raised to "3" only after all records are saved, so if the process
                // stops earlier the store still reads as "1.2" on the next start.
                store.setOpen(true);
                String[] rmsV = new String[1];
                rmsV[0] = OEMRMSVersion;
                store.writeArray("RMSVersion", rmsV);
                store.setOpen(false);
            }
            // Runs on every load path that gets here and widens any 25-field record to 31.
            upgradeAccounts();
        }
        // All nine menu font slots get the same default font.
        Font headerF = StringUtil.defaultFont();
        MenuScreen.setFonts(headerF, headerF, headerF, headerF, headerF, headerF, headerF, headerF, headerF);
        return (true);
    }

    // Grows a 12 field global configuration to 24 fields.
    private static void upgradeConfig()
    {
        // Fields 0 to 11 are copied. Fields 11 to 23 are then taken from the defaults, and nothing
        // is written unless the old configuration had exactly 12 fields.
        String[] newConfig = new String[24];
        for (int i = 0; i < globalConf.length; i++)
        {
            newConfig[i] = globalConf[i];
        }
        String[] newDefaultConfig = defaultConfig();
        boolean upgradeNeeded = (globalConf != null && globalConf.length == 12);
        if (upgradeNeeded)
        {
            newConfig[11] = newDefaultConfig[11];
            newConfig[12] = newDefaultConfig[12];
            newConfig[13] = newDefaultConfig[13];
            newConfig[14] = newDefaultConfig[14];
            newConfig[15] = newDefaultConfig[15];
            newConfig[16] = newDefaultConfig[16];
            newConfig[17] = newDefaultConfig[17];
            newConfig[18] = newDefaultConfig[18];
            newConfig[19] = newDefaultConfig[19];
            newConfig[20] = newDefaultConfig[20];
            newConfig[21] = newDefaultConfig[21];
            newConfig[22] = newDefaultConfig[22];
            newConfig[23] = newDefaultConfig[23];
            // The grown array replaces globalConf and is written at once, since dirty is set just
            // before flushConfig.
            globalConf = newConfig;
            dirty = true;
            flushConfig();
        }
    }

    // Grows 25 field account records to 31 fields and saves them.
    private static void upgradeAccounts()
    {
        // Each 25-field record gets the same defaults for fields 25 to 28 that addAccount uses,
        // field 1 is emptied, and the record is saved immediately; records of other lengths are
        // left as they are.
        for (int i = 0; accountList != null && i < accountList.size(); i++)
        {
            String[] acct = (String[]) accountList.elementAt(i);
            if (acct != null && acct.length == 25)
            {
                String[] acctNew = new String[31];
                System.arraycopy(acct, 0, acctNew, 0, acct.length);
                acctNew[25] = getAccountField(Integer.parseInt(acctNew[0]), (short) 14);
                acctNew[26] = Localizer.getString(Localizer.codeTableUpperD);
                acctNew[27] = "";
                acctNew[28] = "";
                acctNew[1] = "";
                acct = acctNew;

                accountList.setElementAt(acct, i);
                saveAccount(i);
            }
        }
    }

    // Moves old record stores into their new stores, or wipes everything when that is not possible.
    private final static void checkStores(String current)
    {
        // vec turns a store name into its position, which indexes specialStoreNames and
        // storeCheckFlags.
        Vector vec = new Vector();
        for (int i = 0; i < draftStoreNames.length; i++)
        {
            vec.addElement(draftStoreNames[i]);
        }
        String[] listings = RecordStore.listRecordStores();
        // MIDP returns null from listRecordStores when the suite has no record stores yet, so a
        // first run starts from a fresh configuration.
        if (listings == null)
        {
            resetStores(current);
            return;
        }
        for (int i = 0; listings != null && i < listings.length; i++)
        {
            String ls = listings[i];
            int idx = -1;
            if ((idx = vec.indexOf(ls)) > -1)
            {
                String uploaded = specialStoreNames[idx];
                // A flagged name means every store is wiped instead of migrated; the return ends
                // the scan because nothing is left to move.
                if (storeCheckFlags[idx])
                {
                    resetStores(current);
                    return;
                }
                else
                {
                    try
                    {
                        // An RmsStore is opened under the new name with the old name as its last
                        // argument, then cleared, and the old store is deleted; any exception in
                        // these steps becomes a NullPointerException that ends initialize.
                        RmsStore lStore = new RmsStore(uploaded, -1, -1, false, ls);
                        lStore.clear();
                        RecordStore.deleteRecordStore(ls);
                    }
                    catch (Throwable t)
                    {
                        throw new NullPointerException("We should never reach this. Investigate doStoreCheckAndRecovery. Thanks.");
                    }
                }
            }
        }
    }

    // Wipes all record stores and writes a fresh global configuration.
    private final static void resetStores(String current)
    {
        // Clears every record store of the suite, including the account and settings store, so all
        // stored accounts and data are lost.
        String[] listings = RecordStore.listRecordStores();
        if (listings != null)
        {
            for (int i = 0; i < listings.length; i++)
            {
                RmsStore lStore = new RmsStore(listings[i], -1, -1, false);
                lStore.clear();
            }
        }
        // A fresh random salt in slot 15 means nothing encrypted before the reset can be decrypted
        // afterwards; those records were cleared above.
        globalConf = defaultConfig();
        // random value used as part of the password salt
        Random random = new Random();
        globalConf[15] = Long.toString(random.nextLong());
        // The version record gets the current value so the next start sees a matching store.
        store.setOpen(true);
        store.writeArray("GLOBALCONF", globalConf);
        String[] rmsV = new String[1];
        rmsV[0] = current;
        store.writeArray("RMSVersion", rmsV);
        store.setOpen(false);
        // accountList is still null on the first initialize, when checkStores can call this method
        // before the list exists.
        if (accountList != null)
        {
            accountList.removeAllElements();
        }
    }

    // Joins the two lists element by element with ';', taking the first non-empty value of each pair.
    public static String joinNonEmpty(Vector vec1, Vector vec2)
    {
        String field = null;

        if (vec1 == null)
            vec1 = new Vector();
        if (vec2 == null)
            vec2 = new Vector();

        StringBuffer sb = new StringBuffer();
        // A vector shorter than the other contributes an empty string at every position, not only
        // past its end. Example: ("a") with ("x","y") gives "x;y", while ("a","") with ("x","y")
        // gives "a;y".
        int maxVector = Math.max(vec1.size(), vec2.size());

        for (int i = 0; i < maxVector; i++)
        {
            String v = (vec1.size() == maxVector) ? (String) vec1.elementAt(i) : "";
            String trk = (vec2.size() == maxVector) ? (String) vec2.elementAt(i) : "";

            boolean hasAppended = false;
            if (!StringUtil.isEmpty(v))
            {
                sb.append(v);
                hasAppended = true;
            }
            else if (!StringUtil.isEmpty(trk))
            {
                sb.append(trk);
                hasAppended = true;
            }

            // The separator follows a value unless it sits at the last position, so empty pairs
            // are dropped but an empty last pair leaves a trailing ';': ("a","") with ("","")
            // gives "a;".
            if (hasAppended && (i != maxVector - 1))
            {
                sb.append(';');
            }
        }

        field = sb.toString();
        return field;
    }

    // 0 = current, 1 = old "1.2" store that needs an upgrade, 2 = unknown
    private final static int checkStoreVersion(short expVer, String[] rmsVersion)
    {
        int rc = 0;

        // A missing or empty version record counts as unknown (2). "1.2" gives 1 only while the
        // expected version is 3. "3" gives 0, and anything else gives 2.
        if (rmsVersion == null || rmsVersion.length == 0)
        {
            rc = 2;
        }
        else
        {
            if (expVer == 3)
            {
                if ("1.2".equals(rmsVersion[0]))
                    rc = 1;
                else
                {
                    short oCMPRMSV = -1;
                    try
                    {
                        // Example: a stored "3" parses to 3 and gives 0; "2.0" does not parse,
                        // stays -1 and gives 2.
                        oCMPRMSV = Short.parseShort(rmsVersion[0]);
                    }
                    catch (NumberFormatException e)
                    {
                    }
                    if (expVer == oCMPRMSV)
                        rc = 0;
                    else
                        rc = 2;
                }
            }
            else
            {
                rc = 2;
            }
        }
        return rc;
    }

    /**
     * Valid only after initialize has created accountList.
     */
    public final static int getAccountCount()
    {
        return (accountList.size());
    }

    /**
     * Counts the provider rows built from providerNames, not the user's accounts.
     */
    public final static int getProviderCount()
    {
        return (accounts.length);
    }

    /**
     * Calls onEvent on each registered listener in the order they were added, holding the class
     * lock for the whole loop.
     */
    public final static synchronized void notifyListeners(String option)
    {
        AccountListener l;
        for (int i = 0; listeners != null && i < listeners.size(); i++)
        {
            l = (AccountListener) listeners.elementAt(i);
            l.onEvent(option);
        }
    }

    public final static synchronized int findAccountIndex(String name)
    {
        return (indexOfAccountByName(IDX_ACCOUNT_LOGIN, name));
    }

    /**
     * Always compares field 10 with an exact, case-sensitive match and returns the first hit;
     * empty records and records longer than 31 fields are skipped, and -1 means no match or no
     * loaded list.
     */
    private synchronized static int indexOfAccountByName(short field, String name)
    {
        if (accountList == null)
            return (-1);
        String[] part;
        for (int i = 0; i < accountList.size(); i++)
        {
            part = (String[]) accountList.elementAt(i);
            if (part == null || part.length <= 0 || part.length > 31)
                continue;
            if (part[10].equals(name))
            {
                return (i);
            }
        }
        return (-1);
    }

    /**
     * Reads setting 0, falling back to 0 when it is not a number, and clamps it to the last
     * account. Example: setting "5" with two accounts gives 1, and an empty list gives -1, which
     * callers treat as no selection.
     */
    public final static synchronized int getSelectedIndex()
    {
        int sel = parseIntOr(globalConf[0], 0);
        if (sel >= accountList.size())
        {
            sel = accountList.size() - 1;
        }
        return (sel);
    }

    /**
     * Only marks the settings dirty; the new index reaches the store at the next flushConfig.
     */
    public final static synchronized void setSelectedIndex(int sel)
    {
        if (sel > accountList.size())
        {
            sel = accountList.size() - 1;
        }
        globalConf[0] = String.valueOf(sel);
        dirty = true;
    }

    /**
     * Finds the account by field 10 and parses field 25, falling back to 0; -1 means no account
     * matched.
     */
    public final static synchronized int getDisplayNameType(String name)
    {
        int index = findAccountIndex(name);
        if (!isValidIndex(index))
            return (-1);
        return (parseIntOr(getAccountString(index, 25), 0));
    }

    /**
     * Returns field 26, which addAccount fills with the Localizer text for codeTableUpperD; an
     * unknown name gives an empty string.
     */
    public final static synchronized String getDisplayName(String name)
    {
        int index = findAccountIndex(name);
        if (!isValidIndex(index))
            return ("");
        return (getAccountString(index, 26));
    }

    /**
     * Stores port as text in field 25 and extra in field 26, saving the record after each; returns
     * the account index, or -1 when no account has this field 10 value.
     */
    public final static synchronized int setDisplayName(String name, int port, String extra)
    {
        int index = findAccountIndex(name);
        if (!isValidIndex(index))
            return (-1);
        setAccountField(index, 25, Integer.toString(port), true);
        setAccountField(index, 26, extra, true);
        return (index);
    }

    /**
     * Returns true when nothing remains unsaved, including when nothing was dirty to begin with.
     */
    private synchronized static boolean saveGlobalConfig()
    {
        if (dirty)
        {
            store.setOpen(true);
            dirty = !store.writeArray("GLOBALCONF", globalConf);
            store.setOpen(false);
        }
        return (dirty == false);
    }

    /**
     * Skips the store entirely when no setting changed since the last successful write.
     */
    public final static synchronized boolean flushConfig()
    {
        return (dirty ? saveGlobalConfig() : true);
    }

    /**
     * Throws NumberFormatException for a non-numeric setting; unlike parseIntOr there is no
     * fallback value.
     */
    public final static synchronized int getIntSetting(short field)
    {
        return (Integer.parseInt(globalConf[field]));
    }

    public final static synchronized String getSetting(short field)
    {
        return (globalConf[field]);
    }

    /**
     * Changes only memory; flushConfig must follow for the value to survive a restart.
     */
    public final static synchronized void setIntSetting(short field, int value)
    {
        globalConf[field] = String.valueOf(value);
        dirty = true;
    }

    public final static synchronized void setSetting(short field, String value)
    {
        globalConf[field] = value;
        dirty = true;
    }

    /**
     * The same text initialize writes into field 19 of records upgraded from a 1.2 store.
     */
    public static final String getOffMarker()
    {
        return "off";
    }

    /**
     * True when the alias in field 9 is empty; the 1.2 upgrade in initialize uses it to find
     * accounts to drop.
     */
    public final static boolean hasDomainAt(int index)
    {
        return (StringUtil.isEmpty(getAccountString(index, IDX_ALIAS)));
    }

    /**
     * Builds a 31-field record for provider id domainIndex, then appends it when acct_idx is -1 or
     * replaces the record at acct_idx, and saves it under its key. The id must have a provider
     * row, since url, brand and password permission are read from it. Returns the index used, or
     * -1 for an id of 29 or more or an index outside the list.
     */
    public final static synchronized int addAccount(int domainIndex, String account_name, String account_address, String account_password,
            boolean selected, String alias, String account_login, int acct_idx, String account_dispName, String domain_display, String port_extra)
    {
        if (domainIndex >= 29)
            return (-1); // illegal/not understood provider index

        String[] record = getProviderRow(domainIndex);
        String[] newAccount = new String[31];
        newAccount[0] = String.valueOf(domainIndex);
        // Provider field 1 is the server url for the current environment and field 2 the brand
        // value; initialize refreshes both on each start.
        newAccount[2] = record[1];
        newAccount[3] = record[2];
        // With the rows shown, field 7 is "0" for provider 0 and "1" for provider 1, so only
        // accounts of the second kind may keep a password.
        boolean allowPW = "1".equals(record[7]);
        newAccount[IDX_ACCT_NAME] = account_name;
        // The address must be in place before the password is encrypted further down, because it
        // is part of the salt.
        newAccount[IDX_ACCOUNT_ADDRESS] = account_address;
        newAccount[7] = selected ? "1" : "0";
        newAccount[8] = "";
        newAccount[IDX_ALIAS] = alias;
        // Field 10 holds the display name and field 12 holds the login. findAccountIndex and
        // getDisplayNameType look accounts up by field 10.
        newAccount[IDX_ACCOUNT_LOGIN] = account_dispName == null ? "" : account_dispName;
        newAccount[12] = account_login == null ? "" : account_login;
        newAccount[11] = "0";
        newAccount[20] = port_extra;
        newAccount[19] = domain_display;
        newAccount[13] = "";
        newAccount[14] = String.valueOf(1);
        newAccount[15] = "";
        // Field 16 gets the creation time in milliseconds and field 18 "0"; isAccountLocked reads
        // these two, so a new account starts unlocked.
        newAccount[16] = String.valueOf(System.currentTimeMillis());
        newAccount[17] = "";
        newAccount[18] = "0";
        newAccount[21] = "0";
        newAccount[22] = "0";
        newAccount[23] = "0";
        newAccount[24] = "0";
        // Field 25 takes the provider's field 14, which is "0" in every row shown.
        newAccount[25] = getAccountField(domainIndex, (short) 14);
        newAccount[26] = Localizer.getString(Localizer.codeTableUpperD);
        newAccount[27] = "";
        newAccount[28] = "";
        newAccount[1] = "";
        newAccount[29] = "";
        newAccount[30] = "";

        // the password is only kept when it may be saved for this provider
        encryptPassword(newAccount, selected & allowPW ? account_password : "");

        // A new account takes the next index, so its key is "ACCT-" plus the old list size and the
        // keys stay contiguous.
        if (acct_idx == -1)
        {
            acct_idx = accountList.size();
            accountList.addElement(newAccount);
        }
        else
        {
            if (acct_idx < 0 || acct_idx >= accountList.size())
                return (-1); // illegal/not understood index
            accountList.setElementAt(newAccount, acct_idx);
        }

        saveAccount(acct_idx);
        return (acct_idx);
    }

    /**
     * Only codes 0, 2 and 3 give a non-empty suffix; every other code, whether listed here or not,
     * returns an empty string.
     */
    public final static String getDomainByCode(short domainCode)
    {
        if (domainCode == 1)
            return "";
        if (domainCode == 4)
            return "";

        if (domainCode == 0)
            return ("@yahoo.com");
        if (domainCode == 2)
            return ("@aol.com");
        if (domainCode == 3)
            return ("@aim.com");

        if (domainCode == 6)
            return "";
        if (domainCode == 9)
            return "";
        if (domainCode == 10)
            return "";
        if (domainCode == 11)
            return "";
        if (domainCode == 12)
            return "";
        if (domainCode == 13)
            return "";
        return ("");
    }

    /**
     * Compares candidateUsername with field 5, ignoring case, for accounts of the same provider id
     * other than accountIndex. With a null or empty email address a name match is enough;
     * otherwise field 17 must match it too, ignoring case. Example: "Bob" matches a stored "bob"
     * of the same provider when no address is given. candidateUsername must not be null.
     */
    public static final boolean isDuplicateAccount(String candidateUsername, int candidateProvider, int accountIndex, String candidateEmailAddress)
    {
        int size = accountList.size();
        boolean duplicate = false;

        candidateUsername = candidateUsername.toUpperCase();
        if (candidateEmailAddress != null && candidateEmailAddress.length() > 0)
        {
            candidateEmailAddress = candidateEmailAddress.toUpperCase();
        }
        else
        {
            candidateEmailAddress = null;
        }

        for (int i = 0; i < size; i++)
        {
            if (i == accountIndex)
                continue;

            String[] part = (String[]) accountList.elementAt(i);
            duplicate = part[IDX_ACCOUNT_ADDRESS].toUpperCase().equals(candidateUsername);
            if (!duplicate || Integer.parseInt(part[0]) != candidateProvider)
                continue;

            if (candidateEmailAddress == null)
                return (true); // duplicate
            if (part[17].toUpperCase().equals(candidateEmailAddress))
            {
                return (true); // duplicate
            }
        }
        return (false);
    }

    /**
     * Null or empty values are stored as empty strings, and the password field is encrypted with
     * the current address. Changing field 5 here does not re-encrypt field 6, so a password stored
     * under the old address no longer decrypts. Nothing is saved unless write is true.
     */
    public final static synchronized void setAccountField(int index, int field, String value, boolean write)
    {
        if (!isValidIndex(index))
            return;
        String[] part = (String[]) accountList.elementAt(index);
        if (StringUtil.isEmpty(value))
            value = "";
        if (field == IDX_ACCOUNT_PASSWORD)
        {
            encryptPassword(part, value);
        }
        else
        {
            part[field] = value;
        }
        if (write)
        {
            saveAccount(index);
        }
    }

    /**
     * Returns an empty string for an index outside the list; field 6 comes back decrypted rather
     * than as stored.
     */
    public final static synchronized String getAccountString(int index, int stringField)
    {
        if (!isValidIndex(index))
            return ("");
        String[] part = (String[]) accountList.elementAt(index);
        if (stringField == IDX_ACCOUNT_PASSWORD)
        {
            return (decryptPassword(part));
        }
        return (part[stringField]);
    }

    /**
     * The salt is setting 15 followed by field 5, the same text encryptPassword uses; both must be
     * unchanged since encryption for the original password to come back.
     */
    public final static synchronized String decryptPassword(String[] part)
    {
        String enc = part[IDX_ACCOUNT_PASSWORD];
        String address = part[IDX_ACCOUNT_ADDRESS];
        return (StringUtil.decrypt(globalConf[15] + address /*salt*/, enc));
    }

    /**
     * Writes into the array passed in and does not save it; callers such as addAccount save the
     * record afterwards.
     */
    public final static synchronized void encryptPassword(String[] part, String dec)
    {
        String address = part[IDX_ACCOUNT_ADDRESS];
        part[IDX_ACCOUNT_PASSWORD] = StringUtil.encrypt(globalConf[15] + address /*salt*/, dec);
    }

    // The server url of an account record; the screen config does not change it.
    public final static String getServer(String[] fields, Object config)
    {
        return (fields[2]);
    }

    /**
     * Returns the array held in accountList itself, so changes to it show in memory at once but
     * reach the store only through saveAccount.
     */
    public final static synchronized String[] getAccountRecord(int index)
    {
        if (!isValidIndex(index))
            return (null);
        return ((String[]) accountList.elementAt(index));
    }

    /**
     * Returns false and leaves the list unchanged when the index is invalid, the last record is
     * missing, or a move fails. Example: with three accounts, removing 0 moves ACCT-1 to ACCT-0
     * and ACCT-2 to ACCT-1 before the list element is removed.
     */
    public final static synchronized boolean removeAccount(int index)
    {
        if (!isValidIndex(index))
            return (false);
        boolean rc = true;
        int size = accountList.size();
        store.setOpen(true);
        // When the last account is removed, its record is deleted. Otherwise each later record
        // moves down one key, overwriting the removed one.
        if (index == size - 1) // last one
        {
            // A missing last record still gets the delete call but is reported as a failure.
            if (store.exists("ACCT-" + index) == false)
                rc = false;
            store.delete("ACCT-" + index);
        }
        else
        {
            for (int i = 0; i < size; i++)
            {
                if (i <= index)
                    continue; // preserve these indices
                String from = "ACCT-" + i;
                String to = "ACCT-" + (i - 1);

                store.exists(to);
                if (store.moveRecord(from, to) == false)
                {
                    rc = false;
                    break;
                }
            }
        }
        store.setOpen(false);
        // The in-memory list changes only after the store work succeeded, so positions and keys
        // stay in line.
        if (rc)
        {
            accountList.removeElementAt(index);
        }
        return (rc);
    }

    /**
     * Keeps the provider rows whose field 21 is "1", in providerNames order; with the rows shown
     * these are the rows for provider ids 9 to 13. The returned rows are the shared arrays, not
     * copies.
     */
    public final static String[][] getEnabledAccounts()
    {
        Vector itemsFound = new Vector();
        for (int i = 0; i < accounts.length; i++)
        {
            if (isProviderEnabled(Integer.parseInt(accounts[i][8])))
                itemsFound.addElement(accounts[i]);
        }
        String[][] ret = new String[itemsFound.size()][];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = (String[]) itemsFound.elementAt(i);
        }
        return (ret);
    }

    /**
     * Copies only the outer array; each row is still the shared provider row.
     */
    public final static String[][] copyAccounts()
    {
        String[][] ret = new String[accounts.length][];
        System.arraycopy(accounts, 0, ret, 0, accounts.length);
        return (ret);
    }

    /**
     * Field 22 of "2" allows the provider in every case and "1" only when checkUI is true. Example
     * with the rows shown: id 0 has "2" and is allowed either way, id 1 has "1" and needs checkUI,
     * id 3 has "0" and is refused; an id without a row gives null and false.
     */
    public static boolean isProviderAllowed(int domainIndex, boolean checkUI)
    {
        String checkUIResult = getProviderRaw(domainIndex, (short) 22);
        if ("2".equals(checkUIResult)
                || (checkUI && "1".equals(checkUIResult)))
        {
            return (true);
        }
        return (false);
    }

    /**
     * True only when field 21 is "1"; with the rows shown that holds for ids 9 to 13, and an id
     * without a row gives false.
     */
    public static boolean isProviderEnabled(int domainIndex)
    {
        String resultNoUI = getProviderRaw(domainIndex, (short) 21);
        if ("1".equals(resultNoUI))
            return (true);
        return (false);
    }

    /**
     * Returns provider field 2, the brand value, not a table position. With the rows shown, id 0
     * gives 2, id 1 gives 1 and ids 9 to 13 give 3; an id outside 0 to 28 or without a row gives
     * -1.
     */
    public final static int getProviderIndex(int domainIndex)
    {
        if (domainIndex < 0 || domainIndex >= 29)
            return (-1); // too small or big
        for (int i = 0; i < accounts.length; i++)
        {
            if (Integer.parseInt(accounts[i][8]) != domainIndex)
                continue;
            return (Integer.parseInt(accounts[i][2]));
        }
        return (-1);
    }

    /**
     * Reads a field of the provider row for the id, not of a user account; the result is an empty
     * string for an id outside 0 to 28 or with no row.
     */
    public final static String getAccountField(int domainIndex, short fieldNo)
    {
        String ret = "";
        if (domainIndex < 0 || domainIndex >= 29)
            return (ret); // too small or big
        for (int i = 0; i < accounts.length; i++)
        {
            if (Integer.parseInt(accounts[i][8]) != domainIndex)
                continue;
            ret = accounts[i][fieldNo].substring(0);
            break;
        }
        return (ret);
    }

    /**
     * Like getAccountField but returns null instead of an empty string when there is no row, so
     * the callers' "1".equals checks come out false.
     */
    private static String getProviderRaw(int domainIndex, short fieldNo)
    {
        String ret = null;
        if (domainIndex < 0 || domainIndex >= 29)
            return (ret); // too small or big
        for (int i = 0; i < accounts.length; i++)
        {
            if (Integer.parseInt(accounts[i][8]) != domainIndex)
                continue;
            ret = accounts[i][fieldNo];
            break;
        }
        return (ret);
    }

    /**
     * Tests field 6 for "1"; with the rows shown that holds for ids 9 to 13 only.
     */
    public final static boolean isProviderFlagged(int domainIndex)
    {
        if (domainIndex < 0 || domainIndex >= 29)
            return (false); // too small or big
        for (int i = 0; i < accounts.length; i++)
        {
            if (Integer.parseInt(accounts[i][8]) != domainIndex)
                continue;
            return ("1".equals(accounts[i][6]));
        }
        return (false);
    }

    /**
     * Returns a copy of the provider row for the given provider id, or null if
     * there is none.
     */
    public final static String[] getProviderRow(int domainIndex)
    {
        if (domainIndex < 0 || domainIndex >= 29)
            return (null); // too small or big
        String[] found = null;
        for (int i = 0; i < accounts.length; i++)
        {
            if (Integer.parseInt(accounts[i][8]) != domainIndex)
                continue;
            found = accounts[i];
            break;
        }
        if (found == null)
            return (null);

        // A copy, so callers such as addAccount cannot change the shared row.
        String[] ret = new String[found.length];
        System.arraycopy(found, 0, ret, 0, found.length);
        return (ret);
    }

    // Whether the provider of the selected account is flagged.
    public final static boolean hasSelectedFlag()
    {
        // With no accounts the selected index is -1, getAccountString returns an empty string and
        // the result stays false.
        boolean rc = false;
        int index = getSelectedIndex();
        String selected = getAccountString(index, 0);
        if (!StringUtil.isEmpty(selected))
        {
            int domainIndex = Integer.parseInt(selected);
            rc = AccountManager.isProviderFlagged(domainIndex);
        }
        return (rc);
    }

    /**
     * Writes the record at index under "ACCT-" plus the index; returns the store's write result,
     * or false for an index outside the list.
     */
    public final static synchronized boolean saveAccount(int index)
    {
        if (!isValidIndex(index))
        {
            return (false);
        }
        store.setOpen(true);
        boolean rc = store.writeArray("ACCT-" + index, (String[]) accountList.elementAt(index));
        store.setOpen(false);
        return (rc);
    }

    private final static boolean isValidIndex(int index)
    {
        if (index < 0 || index >= accountList.size())
        {
            return (false);
        }
        return (true);
    }

    /**
     * Exact, case-sensitive compare of field 4 with alias for accounts of provider_id, skipping
     * account_idx so an account being edited does not match itself.
     */
    public final static synchronized boolean hasAccountWithSendName(String alias, int provider_id, int account_idx)
    {
        int size = accountList.size();
        for (int i = 0; i < size; i++)
        {
            if (i == account_idx)
                continue;

            String[] part = (String[]) accountList.elementAt(i);
            if (part[IDX_ACCT_NAME].compareTo(alias) == 0 && Integer.parseInt(part[0]) == provider_id)
            {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns the provider key index stored by selectProvider, or Integer.MAX_VALUE before the
     * first call.
     */
    public static final int getProtocol()
    {
        return (maxAccounts);
    }

    /**
     * Resets the menu state first and sets the Localizer palette for code at the end. The index
     * changes when forced, when none is set yet, or when code differs: a negative code keeps the
     * current index, or picks 3 when none is set. Only a real change reloads strings for
     * providerKeys[index] and resets menu commands and defaults, so code must stay below the nine
     * providerKeys entries.
     */
    public final static void selectProvider(int code, boolean bForce)
    {
        MenuScreen.setDefaultScrollbarMode((short) 1);
        MenuScreen.clearArrowPressed(false);
        MenuScreen.setModalActive(false);
        int oldDomain = maxAccounts;
        boolean b;
        if ((b = (bForce || maxAccounts == Integer.MAX_VALUE || code != maxAccounts)))
        {
            if (code < 0)
            {
                if (maxAccounts == Integer.MAX_VALUE)
                {
                    maxAccounts = 3; // providerKeys[3] is "generic"
                }
            }
            else
            {
                maxAccounts = code;
            }
            if (oldDomain != maxAccounts)
            {
                String currentLang = providerKeys[maxAccounts];
                Localizer.setCurrentIndex(currentLang, maxAccounts);
                MenuScreen.resetStaticCommands(false);
                StringUtil.clearCache(currentLang);
                MenuScreen.setDefaultSelection(1048576);
                MenuScreen.setDefaultImageIndex(1048832);
            }
        }
        MenuScreen.resetTrimLeft(false);
        Localizer.setPalette(code);
    }

    /**
     * Trims surrounding spaces first, so " 12 " gives 12 and "x" gives alt; a null number throws
     * NullPointerException, which is not caught here.
     */
    public final static int parseIntOr(String number, int alt)
    {
        try
        {
            number = number.trim();
            return (Integer.parseInt(number));
        }
        catch (NumberFormatException e)
        {
        }
        return (alt);
    }

    /**
     * Same rules as parseIntOr for long values; isAccountLocked uses it with Long.MAX_VALUE as the
     * fallback.
     */
    private static long parseLongOr(String number, long alt)
    {
        try
        {
            number = number.trim();
            return (Long.parseLong(number));
        }
        catch (NumberFormatException e)
        {
        }
        return (alt);
    }

    /**
     * Field 0 of the account record is the provider id, which must be numeric.
     */
    public static Image createProviderIcon(String[] accountData, int itemH)
    {
        short domain = (short) Integer.parseInt(accountData[0]);
        return createIcon(domain, itemH);
    }

    /**
     * For an enabled provider, draws an image 32 pixels tall and itemH pixels wide with the
     * provider's localized name centred and trimmed to fit; any other provider gets a blank image
     * from StringUtil.
     */
    public static Image createIcon(short domain, int itemH)
    {
        boolean isEnabled = AccountManager.isProviderEnabled(domain);
        if (isEnabled)
        {
            String rm = "" + domain;
            getSelectedIndex();
            String domainName = AccountManager.providerNameFor(rm);
            int itemSize = 32;
            Image img = Image.createImage(itemH, itemSize);
            Graphics g = img.getGraphics();

            g.setColor(MenuScreen.colorFooterText);
            g.fillRect(0, 0, itemH, itemSize);
            Font f = MenuScreen.defaultFont;
            g.setColor(MenuScreen.colorFooter);
            g.setFont(f);
            // The text top is (32 - font height) / 2, so a 16 pixel font starts at y 8 and the
            // name is centred at x itemH / 2.
            g.drawString(MenuScreen.trimTextToWidth(f, domainName, itemH), itemH / 2, (itemSize - f.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            return (img);
        }
        else
        {
            Image blank = StringUtil.blankImage(1048576);
            return (blank);
        }
    }

    /**
     * Ids 0 to 8 get their own entry from StringUtil.colorFor; every other id uses the entry for
     * 3.
     */
    public static int getIconIndex(int domainIndex)
    {
        if (domainIndex >= 0 && domainIndex < 9)
        {
            return (StringUtil.colorFor(1050368, domainIndex));
        }
        return (StringUtil.colorFor(1050368, 3));
    }

    // Cuts the value to max characters or left-pads it with '0' to max characters.
    public static final String formatFixedWidth(boolean trailing, char ch, int max, String value)
    {
        // Example with max 4: "12" becomes "0012", "12345" becomes "1234", and an empty or null
        // value gives an empty string.
        if (StringUtil.isEmpty(value))
            return ("");
        if (value.length() >= max)
            return (value.substring(0, max));

        String add = "";
        for (int i = 0; i < max - value.length(); i++)
        {
            add += '0';
        }
        return (add + value);
    }

    /**
     * A null array gives an empty Vector; otherwise the elements are added in array order.
     */
    public static final Vector toVector(String[] seedValues)
    {
        if (seedValues == null)
            return (new Vector());

        Vector v = new Vector(seedValues.length);
        for (int i = 0; i < seedValues.length; i++)
        {
            v.addElement(seedValues[i]);
        }
        return (v);
    }

    /**
     * A null or empty vector gives a zero-length array; every element must be a String or the cast
     * throws.
     */
    public static final String[] toStringArray(Vector seedValues)
    {
        if (seedValues == null)
            return (new String[0]);
        String[] ret;

        if (seedValues.size() <= 0)
        {
            ret = new String[0];
        }
        else
        {
            ret = new String[seedValues.size()];
            for (int i = 0; i < seedValues.size(); i++)
            {
                ret[i] = (String) seedValues.elementAt(i);
            }
        }
        return (ret);
    }

    // MD5 of the string (one byte per char), as lowercase hex.
    public final static String md5Hex(String target)
    {
        // Each char keeps only its low 8 bits, so text outside Latin-1 hashes differently from its
        // UTF-8 bytes.
        byte[] msg = new byte[target.length()];
        for (int i = 0; i < target.length(); i++)
        {
            msg[i] = (byte) target.charAt(i);
        }
        // Message length in bits, stored later as 8 little-endian bytes at the end of the padded
        // data.
        long bitCount = msg.length << 3;
        // Pads so the total is a multiple of 64 with room for the 8 length bytes: 3 bytes get 61
        // pad bytes for 64 in all, and 60 bytes get 68 for 128, because fewer than 9 spare bytes
        // remain in their block.
        int padLen = msg.length % 64;
        if (padLen < 56)
            padLen = 64 - padLen;
        else
            padLen = 64 - padLen + 64;

        byte[] msgPad = new byte[msg.length + padLen];
        for (int i = 0; i < msg.length; i++)
        {
            msgPad[i] = msg[i];
        }
        // -128 is byte 0x80, the single 1 bit that starts the padding; the bytes after it are
        // already zero because Java arrays start zeroed.
        msgPad[msg.length] = -128;
        for (int i = msgPad.length + 1; i < msgPad.length - 8; i++)
        {
            msgPad[i] = 0x00;
        }
        // Example: a 3 byte message is 24 bits, so byte 56 of its 64-byte block becomes 24 and the
        // seven after it stay 0.
        for (int i = 0; i < 8; ++i)
        {
            msgPad[msgPad.length - 8 + i] = (byte) (bitCount & 0xFFL);
            bitCount >>= 8;
        }
        // The standard MD5 starting state, updated after each 64-byte block.
        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;

        int[] pmsg = new int[msgPad.length / 4];
        for (int i = 0; i < msgPad.length; i += 4)
        {
            // Packs each 4 bytes little-endian into one word, so the bytes 01 02 03 04 form
            // 0x04030201.
            pmsg[i / 4] = ((msgPad[i] & 0xFF) + ((msgPad[i + 1] & 0xFF) << 8) + ((msgPad[i + 2] & 0xFF) << 16) + ((msgPad[i + 3] & 0xFF) << 24));
        }
        // Each 64-byte block runs four rounds of 16 steps, using funcF, funcG, funcH and funcI in
        // turn with the standard MD5 shifts and constants.
        for (int c = 0; c < pmsg.length / 16; c++)
        {
            int a = a0;
            int b = b0;
            int cs = c0;
            int d = d0;

            // Each step adds the round function, one message word and a constant to a register,
            // rotates it, and adds the next register; the four registers swap roles from step to
            // step.
            a = b + rotateLeft(a + funcF(b, cs, d) + pmsg[0 + (c * 16)] + -680876936, 7);
            d = a + rotateLeft(d + funcF(a, b, cs) + pmsg[1 + (c * 16)] + -389564586, 12);
            cs = d + rotateLeft(cs + funcF(d, a, b) + pmsg[2 + (c * 16)] + 606105819, 17);
            b = cs + rotateLeft(b + funcF(cs, d, a) + pmsg[3 + (c * 16)] + -1044525330, 22);

            a = b + rotateLeft(a + funcF(b, cs, d) + pmsg[4 + (c * 16)] + -176418897, 7);
            d = a + rotateLeft(d + funcF(a, b, cs) + pmsg[5 + (c * 16)] + 1200080426, 12);
            cs = d + rotateLeft(cs + funcF(d, a, b) + pmsg[6 + (c * 16)] + -1473231341, 17);
            b = cs + rotateLeft(b + funcF(cs, d, a) + pmsg[7 + (c * 16)] + -45705983, 22);

            a = b + rotateLeft(a + funcF(b, cs, d) + pmsg[8 + (c * 16)] + 1770035416, 7);
            d = a + rotateLeft(d + funcF(a, b, cs) + pmsg[9 + (c * 16)] + -1958414417, 12);
            cs = d + rotateLeft(cs + funcF(d, a, b) + pmsg[10 + (c * 16)] + -42063, 17);
            b = cs + rotateLeft(b + funcF(cs, d, a) + pmsg[11 + (c * 16)] + -1990404162, 22);

            a = b + rotateLeft(a + funcF(b, cs, d) + pmsg[12 + (c * 16)] + 1804603682, 7);
            d = a + rotateLeft(d + funcF(a, b, cs) + pmsg[13 + (c * 16)] + -40341101, 12);
            cs = d + rotateLeft(cs + funcF(d, a, b) + pmsg[14 + (c * 16)] + -1502002290, 17);
            b = cs + rotateLeft(b + funcF(cs, d, a) + pmsg[15 + (c * 16)] + 1236535329, 22);

            // Round two reads the words in the order 1, 6, 11, 0 and onward, stepping by 5 modulo
            // 16.
            a = b + rotateLeft(a + funcG(b, cs, d) + pmsg[1 + (c * 16)] + -165796510, 5);
            d = a + rotateLeft(d + funcG(a, b, cs) + pmsg[6 + (c * 16)] + -1069501632, 9);
            cs = d + rotateLeft(cs + funcG(d, a, b) + pmsg[11 + (c * 16)] + 643717713, 14);
            b = cs + rotateLeft(b + funcG(cs, d, a) + pmsg[0 + (c * 16)] + -373897302, 20);

            a = b + rotateLeft(a + funcG(b, cs, d) + pmsg[5 + (c * 16)] + -701558691, 5);
            d = a + rotateLeft(d + funcG(a, b, cs) + pmsg[10 + (c * 16)] + 38016083, 9);
            cs = d + rotateLeft(cs + funcG(d, a, b) + pmsg[15 + (c * 16)] + -660478335, 14);
            b = cs + rotateLeft(b + funcG(cs, d, a) + pmsg[4 + (c * 16)] + -405537848, 20);

            a = b + rotateLeft(a + funcG(b, cs, d) + pmsg[9 + (c * 16)] + 568446438, 5);
            d = a + rotateLeft(d + funcG(a, b, cs) + pmsg[14 + (c * 16)] + -1019803690, 9);
            cs = d + rotateLeft(cs + funcG(d, a, b) + pmsg[3 + (c * 16)] + -187363961, 14);
            b = cs + rotateLeft(b + funcG(cs, d, a) + pmsg[8 + (c * 16)] + 1163531501, 20);

            a = b + rotateLeft(a + funcG(b, cs, d) + pmsg[13 + (c * 16)] + -1444681467, 5);
            d = a + rotateLeft(d + funcG(a, b, cs) + pmsg[2 + (c * 16)] + -51403784, 9);
            cs = d + rotateLeft(cs + funcG(d, a, b) + pmsg[7 + (c * 16)] + 1735328473, 14);
            b = cs + rotateLeft(b + funcG(cs, d, a) + pmsg[12 + (c * 16)] + -1926607734, 20);

            // Round three starts at word 5 and steps by 3 modulo 16.
            a = b + rotateLeft(a + funcH(b, cs, d) + pmsg[5 + (c * 16)] + -378558, 4);
            d = a + rotateLeft(d + funcH(a, b, cs) + pmsg[8 + (c * 16)] + -2022574463, 11);
            cs = d + rotateLeft(cs + funcH(d, a, b) + pmsg[11 + (c * 16)] + 1839030562, 16);
            b = cs + rotateLeft(b + funcH(cs, d, a) + pmsg[14 + (c * 16)] + -35309556, 23);

            a = b + rotateLeft(a + funcH(b, cs, d) + pmsg[1 + (c * 16)] + -1530992060, 4);
            d = a + rotateLeft(d + funcH(a, b, cs) + pmsg[4 + (c * 16)] + 1272893353, 11);
            cs = d + rotateLeft(cs + funcH(d, a, b) + pmsg[7 + (c * 16)] + -155497632, 16);
            b = cs + rotateLeft(b + funcH(cs, d, a) + pmsg[10 + (c * 16)] + -1094730640, 23);

            a = b + rotateLeft(a + funcH(b, cs, d) + pmsg[13 + (c * 16)] + 681279174, 4);
            d = a + rotateLeft(d + funcH(a, b, cs) + pmsg[0 + (c * 16)] + -358537222, 11);
            cs = d + rotateLeft(cs + funcH(d, a, b) + pmsg[3 + (c * 16)] + -722521979, 16);
            b = cs + rotateLeft(b + funcH(cs, d, a) + pmsg[6 + (c * 16)] + 76029189, 23);

            a = b + rotateLeft(a + funcH(b, cs, d) + pmsg[9 + (c * 16)] + -640364487, 4);
            d = a + rotateLeft(d + funcH(a, b, cs) + pmsg[12 + (c * 16)] + -421815835, 11);
            cs = d + rotateLeft(cs + funcH(d, a, b) + pmsg[15 + (c * 16)] + 530742520, 16);
            b = cs + rotateLeft(b + funcH(cs, d, a) + pmsg[2 + (c * 16)] + -995338651, 23);

            // Round four starts at word 0 and steps by 7 modulo 16.
            a = b + rotateLeft(a + funcI(b, cs, d) + pmsg[0 + (c * 16)] + -198630844, 6);
            d = a + rotateLeft(d + funcI(a, b, cs) + pmsg[7 + (c * 16)] + 1126891415, 10);
            cs = d + rotateLeft(cs + funcI(d, a, b) + pmsg[14 + (c * 16)] + -1416354905, 15);
            b = cs + rotateLeft(b + funcI(cs, d, a) + pmsg[5 + (c * 16)] + -57434055, 21);

            a = b + rotateLeft(a + funcI(b, cs, d) + pmsg[12 + (c * 16)] + 1700485571, 6);
            d = a + rotateLeft(d + funcI(a, b, cs) + pmsg[3 + (c * 16)] + -1894986606, 10);
            cs = d + rotateLeft(cs + funcI(d, a, b) + pmsg[10 + (c * 16)] + -1051523, 15);
            b = cs + rotateLeft(b + funcI(cs, d, a) + pmsg[1 + (c * 16)] + -2054922799, 21);

            a = b + rotateLeft(a + funcI(b, cs, d) + pmsg[8 + (c * 16)] + 1873313359, 6);
            d = a + rotateLeft(d + funcI(a, b, cs) + pmsg[15 + (c * 16)] + -30611744, 10);
            cs = d + rotateLeft(cs + funcI(d, a, b) + pmsg[6 + (c * 16)] + -1560198380, 15);
            b = cs + rotateLeft(b + funcI(cs, d, a) + pmsg[13 + (c * 16)] + 1309151649, 21);

            a = b + rotateLeft(a + funcI(b, cs, d) + pmsg[4 + (c * 16)] + -145523070, 6);
            d = a + rotateLeft(d + funcI(a, b, cs) + pmsg[11 + (c * 16)] + -1120210379, 10);
            cs = d + rotateLeft(cs + funcI(d, a, b) + pmsg[2 + (c * 16)] + 718787259, 15);
            b = cs + rotateLeft(b + funcI(cs, d, a) + pmsg[9 + (c * 16)] + -343485551, 21);

            // The block's result is added to the running state, wrapping at 32 bits.
            a0 += a;
            b0 += b;
            c0 += cs;
            d0 += d;
        }

        // The digest is the four state words in order, each written low byte first, for 32 hex
        // digits.
        StringBuffer sb = new StringBuffer();
        sb.append(toHexLE(a0));
        sb.append(toHexLE(b0));
        sb.append(toHexLE(c0));
        sb.append(toHexLE(d0));
        return sb.toString();
    }

    /**
     * n lies between 4 and 23 in every call here, so both shifts stay within range.
     */
    private static int rotateLeft(int x, int n)
    {
        return ((x << n) | (x >>> (32 - n)));
    }

    /**
     * Writes the four bytes low byte first, each as two lowercase hex digits; 0x67452301 becomes
     * "01234567".
     */
    private static String toHexLE(int v)
    {
        StringBuffer sb = new StringBuffer();
        for (int j = 0; j < 4; j++)
        {
            sb.append(Integer.toString((v >> 4) & 0x0F, 16));
            sb.append(Integer.toString((v) & 0x0F, 16));
            v = v >> 8;
        }
        return sb.toString();
    }

    /**
     * Takes the bits of y where x has 1 bits and those of z elsewhere.
     */
    private static int funcF(int x, int y, int z)
    {
        return ((x & y) | (~x & z));
    }

    /**
     * Takes the bits of x where z has 1 bits and those of y elsewhere.
     */
    private static int funcG(int x, int y, int z)
    {
        return ((x & z) | (y & ~z));
    }

    /**
     * Bitwise parity of the three words.
     */
    private static int funcH(int x, int y, int z)
    {
        return (x ^ y ^ z);
    }

    /**
     * Used in the fourth round only.
     */
    private static int funcI(int x, int y, int z)
    {
        return (y ^ (x | ~z));
    }

    /**
     * Formats the current time without the weekday, through formatDate.
     */
    public static final String getCurrentDateString()
    {
        long currentTime = System.currentTimeMillis();
        Date dtime = new Date(currentTime);
        return (formatDate(dtime, false, true));
    }

    /**
     * With dayNames the text is weekday, day, month and year; without it month, day and a comma.
     * Both continue with a 12-hour time and the time zone id. Example: 3:07:09 in the afternoon
     * ends in "03:07:09 PM " followed by the zone id, and noon shows "00" hours because
     * Calendar.HOUR runs from 0 to 11.
     */
    public static final String formatDate(Date date, boolean dayNames, boolean sec)
    {
        // Cached after first use; a later change of language does not rebuild them while they are
        // non-null.
        if (monthAbbrevs == null)
        {
            monthAbbrevs = new String[12];
            monthAbbrevs[Calendar.JANUARY] = Localizer.getString(65);
            monthAbbrevs[Calendar.FEBRUARY] = Localizer.getString(69);
            monthAbbrevs[Calendar.MARCH] = Localizer.getString(70);
            monthAbbrevs[Calendar.APRIL] = Localizer.getString(71);
            monthAbbrevs[Calendar.MAY] = Localizer.getString(72);
            monthAbbrevs[Calendar.JUNE] = Localizer.getString(73);
            monthAbbrevs[Calendar.JULY] = Localizer.getString(74);
            monthAbbrevs[Calendar.AUGUST] = Localizer.getString(75);
            monthAbbrevs[Calendar.SEPTEMBER] = Localizer.getString(76);
            monthAbbrevs[Calendar.OCTOBER] = Localizer.getString(66);
            monthAbbrevs[Calendar.NOVEMBER] = Localizer.getString(67);
            monthAbbrevs[Calendar.DECEMBER] = Localizer.getString(68);
        }

        if (dayAbbrevs == null)
        {
            dayAbbrevs = new String[7];
            dayAbbrevs[Calendar.SUNDAY - 1] = Localizer.getString(64);
            dayAbbrevs[Calendar.MONDAY - 1] = Localizer.getString(58);
            dayAbbrevs[Calendar.TUESDAY - 1] = Localizer.getString(59);
            dayAbbrevs[Calendar.WEDNESDAY - 1] = Localizer.getString(60);
            dayAbbrevs[Calendar.THURSDAY - 1] = Localizer.getString(61);
            dayAbbrevs[Calendar.FRIDAY - 1] = Localizer.getString(62);
            dayAbbrevs[Calendar.SATURDAY - 1] = Localizer.getString(63);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        StringBuffer dateText = (dayNames) ?

                new StringBuffer(dayAbbrevs[cal.get(Calendar.DAY_OF_WEEK) - 1] + ", " + cal.get(Calendar.DAY_OF_MONTH) + " " + monthAbbrevs[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR) + " ")
                        : new StringBuffer(monthAbbrevs[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH) + ", ");
        int time;
        // Each time part below 10 gets a leading zero, so every part is two digits.
        if ((time = cal.get(Calendar.HOUR)) < 10)
            dateText.append('0');
        dateText.append(time);
        dateText.append(':');
        if ((time = cal.get(Calendar.MINUTE)) < 10)
            dateText.append('0');
        dateText.append(time);
        dateText.append(':');
        if ((time = cal.get(Calendar.SECOND)) < 10)
            dateText.append('0');
        dateText.append(time);
        dateText.append(cal.get(Calendar.AM_PM) == 0 ? " AM " : " PM ");
        dateText.append(cal.getTimeZone().getID());
        return (dateText.toString());
    }

    /**
     * An account is locked only while field 18 holds something other than "0" and the time in
     * field 16 lies in the future. An unreadable field 16 becomes Long.MAX_VALUE, which keeps the
     * account locked; an index outside the list gives false.
     */
    public final static boolean isAccountLocked(int index)
    {
        if (!isValidIndex(index))
        {
            return (false);
        }

        boolean rc = true;
        String[] acct = (String[]) accountList.elementAt(index);
        if (StringUtil.isEmpty(acct[18]))
        {
            rc = false;
        }
        else if (acct[18].equals("0"))
        {
            rc = false;
        }
        else
        {
            long lockTime = parseLongOr(acct[16], Long.MAX_VALUE);
            long nowTime = System.currentTimeMillis();
            rc = (lockTime > nowTime);
        }
        return (rc);
    }

    // Whether the selected account belongs to provider 1.
    public final static synchronized boolean isSelectedAccountDefault()
    {
        // With no accounts the index is -1 and the result is false before field 0 is parsed.
        int index = getSelectedIndex();
        if (index < 0)
        {
            return (false);
        }
        String domainString = AccountManager.getAccountString(index, 0);
        short domainIdx = (short) Integer.parseInt(domainString);
        boolean ret = (domainIdx == 1);
        return (ret);
    }

    /**
     * Ignores a listener that is already registered, so each one is notified once per event.
     */
    public static void addListener(AccountListener listener)
    {
        if (listeners == null)
            listeners = new Vector();
        if (listeners.indexOf(listener) == -1)
        {
            listeners.addElement(listener);
        }
    }

    /**
     * Removes every occurrence; an unknown listener or a registry that was never created is
     * ignored.
     */
    public static void removeListener(AccountListener listener)
    {
        if (listeners != null)
        {
            while (listeners.indexOf(listener) != -1)
            {
                listeners.removeElement(listener);
            }
        }
    }

    /**
     * False for a null listener or when no listener was ever added.
     */
    public static boolean hasListener(AccountListener listener)
    {
        boolean ret = false;
        if (listener != null && listeners != null)
        {
            ret = listeners.contains(listener);
        }
        return (ret);
    }

    public static short getDefaultProvider()
    {
        return (defaultProvider);
    }

    /**
     * Indexed by provider id; the table has 29 entries, ids 0 to 28, and any other index gives an
     * empty string.
     */
    public static String getDomainSuffixAt(int idx)
    {
        if (idx < 0 || idx >= domainSuffixes.length)
        {
            return ("");
        }
        return (domainSuffixes[idx]);
    }

    /**
     * Returns the provider id in field 0 of the selected account, or overrideProvider when there
     * is no account.
     */
    public static int getSelectedProvider()
    {
        int sel;
        if ((sel = getSelectedIndex()) < 0)
        {
            return (overrideProvider);
        }
        return (Integer.parseInt(getAccountString(sel, 0)));
    }

    /**
     * Used only while no account exists, through getSelectedProvider.
     */
    public static void setOverrideProvider(int override)
    {
        overrideProvider = override;
    }

    /**
     * Starts at 300, takes the provider's field 12 when it is non-empty, and caps the result at
     * 300. Example: "120" gives 120 and "500" gives 300; a null record or an id with no row gives
     * 300.
     */
    public static int getMaxSubjectLength(String data[])
    {
        int value = 300;

        if (data != null)
        {
            int domain = Integer.parseInt(data[0]);
            String str = getAccountField(domain, (short) 12);
            if (str.length() > 0)
            {
                value = Integer.parseInt(str);
            }
            if (value > 300)
                value = 300;
        }
        return (value);
    }

    // A feature is enabled unless its bit is set in global setting 5. Features 1 and 26 are
    // always enabled when not checking the selected account or when it has no field 17;
    // features 7, 8, 25, 27 and 28 are always disabled.
    public final static boolean isFeatureEnabled(int domain, boolean checkRogers)
    {
        boolean isYadroRogers = ((1 == domain) || (26 == domain));
        boolean isGenNoLock = ((7 == domain) || (25 == domain) || (27 == domain) || (8 == domain) || (28 == domain));

        if (isYadroRogers)
        {
            if (!checkRogers)
                return (true);

            String rm = getAccountString(getSelectedIndex(), 17);
            if (StringUtil.isEmpty(rm))
                return (true);
        }
        else if (isGenNoLock)
        {
            return (false);
        }

        // Example: setting 5 holding 6, binary 110, disables features 1 and 2, though feature 1 is
        // still enabled when checkRogers is false; the default value "0" disables nothing.
        int mask = getIntSetting((short) 5);
        boolean locked = ((mask >> domain) & 1) != 0;
        return (locked == false);
    }

    /**
     * Sets or clears the provider's bit in global setting 11 and stores the configuration.
     */
    public final static void setProviderFlag(int providerID, int whatMask, boolean onOrOff)
    {
        // Ids of 29 or more are ignored. Example: id 3 turns setting 11 from 0 into 8, and
        // clearing it again gives 0.
        if (providerID >= 29)
            return;
        int ini = getIntSetting((short) 11);
        if (onOrOff == false)
        {
            ini = ini & (~(1 << providerID));
        }
        else
        {
            ini = ini | ((int) (1 << providerID));
        }
        setIntSetting((short) 11, ini);
        flushConfig();
    }

    /**
     * Reads the bit that setProviderFlag sets in setting 11 as held in memory.
     */
    public final static boolean hasProviderFlag(int providerID, int whatMask /*unused*/)
    {
        int ini = getIntSetting((short) 11);
        boolean rc = false;
        if ((ini & (1 << providerID)) != 0)
        {
            rc = true;
        }
        return (rc);
    }

    /**
     * Sets account field 22, 23 or 24 (whatIdx 0, 1 or 2) to "1" or "0" without saving.
     */
    public final static void setProviderOption(int providerIdx, int whatIdx, boolean turnOn)
    {
        // providerIdx is used as an account list position; setAccountField ignores a position
        // outside the list.
        if (whatIdx < 3)
        {
            switch (whatIdx)
            {
                case 0:
                    setAccountField(providerIdx, 22, (turnOn) ? "1" : "0", false);
                    break;
                case 1:
                    setAccountField(providerIdx, 23, (turnOn) ? "1" : "0", false);
                    break;
                case 2:
                    setAccountField(providerIdx, 24, (turnOn) ? "1" : "0", false);
                    break;
            }
        }
    }

    /**
     * Treats any value other than "0" in field 22, 23 or 24 as on; returns false for an invalid
     * account position or any other whatIdx.
     */
    public final static boolean getProviderOption(int providerIdx, int whatIdx)
    {
        boolean rc = false;
        String[] account_record = getAccountRecord(providerIdx);

        if (account_record != null)
        {
            if (whatIdx < 3)
            {
                switch (whatIdx)
                {
                    case 0:
                        rc = (account_record[22].compareTo("0") != 0);
                        break;
                    case 1:
                        rc = (account_record[23].compareTo("0") != 0);
                        break;
                    case 2:
                        rc = (account_record[24].compareTo("0") != 0);
                        break;
                }
            }
        }
        return (rc);
    }
}
