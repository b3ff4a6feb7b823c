/*
 * Loads the pigeon message-queue tuning values once, when the class is first used, and keeps most
 * of them current as configuration changes. Each setting pairs a key string with a public static
 * value field. The static block assigns a built-in default to the field, passes that field to
 * ConfigurationUtil as the fallback for its key, and then registers a listener that reloads the
 * field on change. A debug queue tag, read from the JVM system properties, decides whether the
 * node runs standalone, as a local cluster, or normally, and that choice controls how the elector
 * slave number is set.
 */
package kd.bos.pigeon.core.constant;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;

public class PigeonConstant {

    public static final String APPID = "pigeon";

    /**
     * Read once from the JVM system property at class load, with "sys" as the fallback. Later
     * changes to the property are not seen.
     */
    public static final String STORE_ROUTEKEY_VALUE = System.getProperty("mq.pigeon.store.routekey","sys");

    public static final String ELECTOR_SLAVE_NUMBER_KEY = "mq.pigeon.elector.slave.number";

    /**
     * Set to true only when the debug queue tag is present and the local cluster tag is empty.
     */
    public static boolean LOCAL_SERVER_STANDALONE = false;

    /**
     * Set to true only when both the debug queue tag and the local cluster tag are present. It and
     * LOCAL_SERVER_STANDALONE are never both true, and both stay false when no debug tag is set.
     */
    public static boolean LOCAL_SERVER_CLUSTER = false;

    public static final String LOCAL_SERVER_CLUSTER_KEY = "mq.pigeon.local.cluster.tag";

    /**
     * The initial 1 is the fallback given to ConfigurationUtil. The standalone branch overwrites
     * it with 0.
     */
    public static int ELECTOR_SLAVE_NUMBER_VALUE = 1;

    private static final String ELECTOR_WAIT_TIME_KEY = "mq.pigeon.elector.wait.time";

    public static int ELECTOR_WAIT_TIME_VALUE;

    private static final String BROADCAST_BATCH_SIZE_KEY = "mq.pigeon.broadcast.batch.size";

    public static int BROADCAST_BATCH_SIZE_VALUE;

    private static final String MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY = "mq.pigeon.task.generalmessage.interval";

    public static int MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE;

    private static final String MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY = "mq.pigeon.task.bigmessage.min.interval";

    public static int MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE;

    private static final String MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY = "mq.pigeon.task.bigmessage.max.interval";

    public static int MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE;

    private static final String MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY = "mq.pigeon.task.clearmessage.interval";

    public static int MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE;

    private static final String MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY = "mq.pigeon.dispatch.serviceinfo.taskqueue.timeout";

    public static long MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE;

    static {
        // An empty default lets isNotEmpty treat an absent property the same as a blank one.
        final String queueTag = System.getProperty("mq.debug.queue.tag","");
        if(StringUtils.isNotEmpty(queueTag)){
            String pigeonClusterTag = System.getProperty(PigeonConstant.LOCAL_SERVER_CLUSTER_KEY,"");
            if(StringUtils.isEmpty(pigeonClusterTag)){
                // In standalone mode the slave number is fixed at 0. No configuration lookup or
                // change listener is registered, so later configuration changes do not affect it.
                PigeonConstant.LOCAL_SERVER_STANDALONE = true;
                PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE = 0;
            }else{
                PigeonConstant.LOCAL_SERVER_CLUSTER = true;
                // The cluster branch does the same lookup and listener setup as the non-debug
                // branch below. It differs only in setting LOCAL_SERVER_CLUSTER first.
                PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE = ConfigurationUtil.getInteger(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY,PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
                ConfigurationUtil.observeChange(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, new ConfigurationChangeListener(){

                    @Override
                    public void onChange(Object key, Object newValue) {
                        // On a change the field is reloaded through Integer.getInteger, which
                        // reads the JVM system property with the same key name.
                        PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE = Integer.getInteger(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY);
                    }
                });
            }
        }else{
            // With no debug tag, neither mode flag is set. The slave number comes from
            // configuration, with 1 as the fallback.
            PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE = ConfigurationUtil.getInteger(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY,PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE);
            ConfigurationUtil.observeChange(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY, new ConfigurationChangeListener(){

                @Override
                public void onChange(Object key, Object newValue) {
                    PigeonConstant.ELECTOR_SLAVE_NUMBER_VALUE = Integer.getInteger(PigeonConstant.ELECTOR_SLAVE_NUMBER_KEY);
                }
            });
        }

        // Assigning the default first matters, because the next line passes this field as
        // getInteger's fallback. 2*60*1000 gives 120000.
        PigeonConstant.ELECTOR_WAIT_TIME_VALUE = 2*60*1000;
        PigeonConstant.ELECTOR_WAIT_TIME_VALUE = ConfigurationUtil.getInteger(PigeonConstant.ELECTOR_WAIT_TIME_KEY,PigeonConstant.ELECTOR_WAIT_TIME_VALUE);
        ConfigurationUtil.observeChange(PigeonConstant.ELECTOR_WAIT_TIME_KEY, new ConfigurationChangeListener(){

            @Override
            public void onChange(Object key, Object newValue) {
                // Every listener in this block follows the same pattern: it reloads its field from
                // the system property named by the key.
                PigeonConstant.ELECTOR_WAIT_TIME_VALUE = Integer.getInteger(PigeonConstant.ELECTOR_WAIT_TIME_KEY);
            }
        });

        // The default of 100 applies when the batch size key is not configured.
        PigeonConstant.BROADCAST_BATCH_SIZE_VALUE = 100;
        PigeonConstant.BROADCAST_BATCH_SIZE_VALUE = ConfigurationUtil.getInteger(PigeonConstant.BROADCAST_BATCH_SIZE_KEY,PigeonConstant.BROADCAST_BATCH_SIZE_VALUE);
        ConfigurationUtil.observeChange(PigeonConstant.BROADCAST_BATCH_SIZE_KEY, new ConfigurationChangeListener(){

            @Override
            public void onChange(Object key, Object newValue) {
                PigeonConstant.BROADCAST_BATCH_SIZE_VALUE = Integer.getInteger(PigeonConstant.BROADCAST_BATCH_SIZE_KEY);
            }
        });

        // The general-message task interval defaults to 500.
        PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = 500;
        PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY, PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_VALUE = Integer.getInteger(PigeonConstant.MQ_PIGEON_TASK_GENERALMESSAGE_INTERVAL_KEY);
            }
        });

        // The big-message interval has separate minimum and maximum settings, defaulting to 10 and
        // 10000. Nothing here checks that the minimum stays below the maximum, so configuration
        // can invert them.
        PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = 10;
        PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = ConfigurationUtil.getInteger(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY, PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_VALUE = Integer.getInteger(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MIN_INTERVAL_KEY);
            }
        });

        PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = 10000;
        PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = ConfigurationUtil.getInteger(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY, PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_VALUE = Integer.getInteger(PigeonConstant.MQ_PIGEON_TASK_BIGMESSAGE_MAX_INTERVAL_KEY);
            }
        });

        // 60*60*1000 gives 3600000 as the default clear-message interval.
        PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = 60*60*1000;
        PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = ConfigurationUtil.getInteger(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY, PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE);
        ConfigurationUtil.observeChange(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_VALUE = Integer.getInteger(PigeonConstant.MQ_PIGEON_TASK_CLEARMESSAGE_INTERVAL_KEY);
            }
            });


        // This is the one long-valued setting. 1000*7L gives 7000, and it is read with getLong and
        // reloaded with Long.getLong.
        MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE = 1000*7L;
        MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE = ConfigurationUtil.getLong(MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY, MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE);
        ConfigurationUtil.observeChange(MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY, new ConfigurationChangeListener(){
            @Override
            public void onChange(Object key, Object newValue) {
                MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_VALUE = Long.getLong(MQ_PIGEON_DISPATCH_SERVICEINFO_TASKQUEUE_TIMEOUT_KEY);
            }
        });



    }



}
