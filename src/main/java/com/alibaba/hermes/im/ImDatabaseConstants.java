package com.alibaba.hermes.im;

import android.nirvana.core.cache.annotation._DB_TABLE;

/**
 * The IM tables of the app's database (declared through HermesDBTableCache): each annotated
 * interface is one table, its String constants are its columns, as the IM code reads and writes
 * them. A declaration without a table name has no table the code uses.
 */
public class ImDatabaseConstants {

    /** Dynamic cards by message (cache id). */
    @_DB_TABLE(name = "_tb_business_card")
    public interface BusinessCardColumns {
        String MESSAGE_ID = "_message_id";
        String BUSINESS_CARD_INFO = "_business_card_info";
    }

    /** Translations of received messages. */
    @_DB_TABLE(name = "_tb_im_translation")
    public interface TranslationColumns {
        String MESSAGE_ID = "_message_id";
        String TRANSLATED_CONTENT = "_translated_content";
        String TRANSLATED_STATE = "_translated_state";
    }

    /** Quick replies by user: text and type (the list order). */
    @_DB_TABLE(name = "_tb_fast_reply")
    public interface FastReplyColumns {
        String CONTENT = "_content";
        String TYPE = "_type";
        String USER_ID = "_user_id";
    }

    /** Chat flags. */
    public interface ChatFlagColumns {
    }

    /** Chat partners seen: ali id and login id pairs. */
    @_DB_TABLE(name = "_chat_object_history")
    public interface ChatObjectHistory {
        String ALI_ID = "_ali_id";
        String LOGIN_ID = "_login_id";
        String ACCOUNT_ID = "_account_id";
        String UPDATE_TIME = "_update_time";
    }

    /** Conversation relations. */
    public interface ConversationRelationColumns {
    }

    /** Compressed videos by original path. */
    @_DB_TABLE(name = "_table_compress_video")
    public interface CompressVideoColumns {
        String ORIGIN_PATH = "_origin_path";
        String CACHE_INFO = "_cache_info";
        String UPDATE_TIME = "_update_time";
    }

    /** Consumer rights. */
    public interface ConsumerRightsColumns {
    }

    /** Card messages waiting to be parsed for search. */
    @_DB_TABLE(name = "_search_message_need_parse")
    public interface SearchMessageToBeParsedColumns {
        String ALI_ID = "_ali_Id";
        String CLIENT_ID = "_client_id";
        String MESSAGE_ID = "_message_id";
        String CONVERSATION_ID = "_conversation_id";
        String PARAMS_STR = "_params_str";
        String PARSE_COUNT = "_parse_count";
    }

    /** Files uploaded. */
    public interface TableFileUploaded {
    }

    /** Conversations waiting to be compensated from the server. */
    @_DB_TABLE(name = "_table_wait_for_compensation_conv")
    public interface WaitForCompensationConvColumns {
        String ALI_ID = "_ali_id";
        String CID = "_cid";
        String UPDATE_TIME = "_update_time";
    }
}
