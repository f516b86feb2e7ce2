-- Account-database tables of the multi, meta, resource and html filters and of the asset proxy
-- (DAOs in com.dorvatix.dao.filtering). Ids of sessions, page views, pages and leads are plain
-- columns without foreign keys. Long text keys get a full UNIQUE key (MariaDB enforces it by hash)
-- plus a prefix index for the lookups.

CREATE TABLE IF NOT EXISTS #propertydb#.`da_api_call` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `api` TEXT,
  `sessionid` BIGINT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `time` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `pageviewid` (`pageviewid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_application_error` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `error` TEXT COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `error_unique` (`error`),
  KEY `error` (`error`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_application_error_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `applicationerrorid` INT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  `time` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `applicationerrorid` (`applicationerrorid`),
  KEY `pageviewid` (`pageviewid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_asset_link` (
  `date` DATE NOT NULL,
  `websiteid` INT NOT NULL,
  `url` TEXT COLLATE utf8mb4_bin NOT NULL,
  `proxy_hash` VARCHAR(64) NOT NULL DEFAULT '',
  `md5_hash` VARCHAR(64) DEFAULT NULL,
  `filesize` BIGINT NOT NULL DEFAULT 0,
  UNIQUE KEY `link_unique` (`websiteid`, `date`, `url`),
  KEY `url` (`websiteid`, `url`(255)),
  KEY `proxy_hash` (`websiteid`, `proxy_hash`),
  KEY `md5_hash` (`websiteid`, `md5_hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_asset_pending` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT DEFAULT NULL,
  `date` DATE NOT NULL,
  `url` TEXT COLLATE utf8mb4_bin NOT NULL,
  `numtries` INT NOT NULL DEFAULT 0,
  `finished` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `pending_unique` (`date`, `url`),
  KEY `url` (`date`, `url`(255)),
  KEY `pending` (`finished`, `numtries`, `websiteid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_split_resource` (
  `websiteid` INT NOT NULL,
  `date` DATE NOT NULL,
  `filename` VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
  `size` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`websiteid`, `date`, `filename`),
  KEY `filename` (`date`, `filename`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_clickinfo` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `pageviewid` BIGINT NOT NULL,
  `pageid` INT NOT NULL,
  `clx` INT NOT NULL,
  `cly` INT NOT NULL,
  `clt` INT NOT NULL,
  `elementid` BIGINT NOT NULL DEFAULT 0,
  `time` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `pageviewid` (`pageviewid`),
  KEY `pageid` (`pageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_custom_dimension` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `name` VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
  `scope` VARCHAR(16) NOT NULL,
  `type` VARCHAR(16) NOT NULL,
  `slot` INT NOT NULL,
  `choicelist` TEXT NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `name` (`websiteid`, `name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_session_dimension_link` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `sessionid` BIGINT NOT NULL,
  `slot` INT NOT NULL,
  `websiteid` INT NOT NULL,
  `value` TEXT,
  PRIMARY KEY (`id`),
  UNIQUE KEY `slot` (`sessionid`, `slot`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_lead_dimension_link` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `leadid` INT NOT NULL,
  `slot` INT NOT NULL,
  `websiteid` INT NOT NULL,
  `value` TEXT,
  PRIMARY KEY (`id`),
  UNIQUE KEY `slot` (`leadid`, `slot`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_pageview_dimension_link` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `pageviewid` BIGINT NOT NULL,
  `slot` INT NOT NULL,
  `websiteid` INT NOT NULL,
  `value` TEXT,
  PRIMARY KEY (`id`),
  UNIQUE KEY `slot` (`pageviewid`, `slot`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_element` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `pageid` INT NOT NULL,
  `elementkey` TEXT COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `element_unique` (`websiteid`, `pageid`, `elementkey`),
  KEY `elementkey` (`websiteid`, `pageid`, `elementkey`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_error` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `error` TEXT COLLATE utf8mb4_bin NOT NULL,
  `errorurl` TEXT COLLATE utf8mb4_bin NOT NULL,
  `linenumber` INT NOT NULL,
  `columnnumber` INT NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `error_unique` (`error`, `errorurl`, `linenumber`, `columnnumber`),
  KEY `error` (`error`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_error_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `errorid` INT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `errortime` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `errorid` (`errorid`),
  KEY `pageviewid` (`pageviewid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_form` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `hash` VARCHAR(64) NOT NULL,
  `selector` VARCHAR(128),
  `title` TEXT,
  `ignored` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `hash` (`websiteid`, `hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_form_error` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `error` TEXT COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `error_unique` (`error`),
  KEY `error` (`error`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_form_error_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `formelementviewid` BIGINT NOT NULL,
  `formerrorid` INT NOT NULL,
  `formid` BIGINT NOT NULL,
  `formviewid` BIGINT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `formviewid` (`formviewid`),
  KEY `formerrorid` (`formerrorid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_form_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `pageid` BIGINT NOT NULL,
  `formid` BIGINT NOT NULL,
  `time` INT NOT NULL,
  `timespent` INT NOT NULL DEFAULT 0,
  `completed` TINYINT NOT NULL DEFAULT 0,
  `errors` INT NOT NULL DEFAULT 0,
  `items` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `pageview_form` (`pageviewid`, `formid`),
  KEY `session_form` (`sessionid`, `formid`, `pageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_formelement` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `formid` BIGINT NOT NULL,
  `selector` TEXT COLLATE utf8mb4_bin NOT NULL,
  `title` TEXT,
  `name` TEXT COLLATE utf8mb4_bin NOT NULL,
  `diid` TEXT COLLATE utf8mb4_bin NOT NULL,
  `type` VARCHAR(64),
  PRIMARY KEY (`id`),
  UNIQUE KEY `element_unique` (`formid`, `selector`, `name`, `diid`),
  KEY `selector` (`formid`, `selector`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_formelement_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `formviewid` BIGINT NOT NULL,
  `formelementid` BIGINT NOT NULL,
  `time` INT NOT NULL,
  `timespent` INT NOT NULL DEFAULT 0,
  `errors` INT NOT NULL DEFAULT 0,
  `delay` INT NOT NULL DEFAULT 0,
  `interactions` INT NOT NULL DEFAULT 0,
  `changed` TINYINT NOT NULL DEFAULT 0,
  `completed` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `formview_element` (`formviewid`, `formelementid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_hover_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `pageviewid` BIGINT NOT NULL,
  `pageid` INT NOT NULL,
  `keypart0` VARCHAR(64),
  `keypart1` VARCHAR(64),
  `hovertime` INT NOT NULL,
  `starttime` INT NOT NULL,
  `elementid` BIGINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `pageviewid` (`pageviewid`),
  KEY `pageid` (`pageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_scroll_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `pageid` BIGINT NOT NULL,
  `keypart0` VARCHAR(64),
  `keypart1` VARCHAR(64),
  `scrolltime` INT NOT NULL,
  `starttime` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `pageviewid` (`pageviewid`),
  KEY `pageid` (`pageid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_journey_favorites` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `sessionid` BIGINT NOT NULL,
  `time` INT NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `session` (`websiteid`, `sessionid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_resource` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `websiteid` INT NOT NULL,
  `url` TEXT COLLATE utf8mb4_bin NOT NULL,
  `type` VARCHAR(64) COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `resource_unique` (`websiteid`, `url`, `type`),
  KEY `url` (`websiteid`, `url`(255))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_resource_view` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `resourceid` BIGINT NOT NULL,
  `pageviewid` BIGINT NOT NULL,
  `time` INT NOT NULL,
  `startTime` DOUBLE,
  `duration` DOUBLE,
  `workerStart` DOUBLE,
  `redirectStart` DOUBLE,
  `redirectEnd` DOUBLE,
  `fetchStart` DOUBLE,
  `domainLookupStart` DOUBLE,
  `domainLookupEnd` DOUBLE,
  `connectStart` DOUBLE,
  `connectEnd` DOUBLE,
  `secureConnectionStart` DOUBLE,
  `requestStart` DOUBLE,
  `responseStart` DOUBLE,
  `responseEnd` DOUBLE,
  `transferSize` DOUBLE,
  `encodedBodySize` DOUBLE,
  `decodedBodySize` DOUBLE,
  PRIMARY KEY (`id`),
  KEY `resourceid` (`resourceid`),
  KEY `pageviewid` (`pageviewid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS #propertydb#.`da_pageview_asset` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `pageviewid` BIGINT NOT NULL,
  `date` DATE NOT NULL,
  `file` VARCHAR(255) COLLATE utf8mb4_bin NOT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `pageview_file` (`pageviewid`, `date`, `file`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
