/*
 * Manages BI scripts and the reports published from them. It loads bundled default scripts from
 * JSON when their stored version differs, saves and clones scripts and reports, and keeps
 * per-user-group access rows. A PAGE script gets a report when published, and unpublishing deletes
 * its reports and their access rows. Saving a bundled script (one with an fbName) whose data
 * changed deactivates the stored row and stores the edit as a separate script. Include tokens
 * found by INCLUDE_PATTERN are expanded or collected to a fixed depth, and script saves, clones
 * and deletes keep the ServerCache BI_SCRIPT list current.
 */
package com.peldatec.eve.modules.logic.general;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.Util;
import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.fbdata.bi.BiReportFpo;
import com.dortevia.fbdata.bi.BiScriptFpo;
import com.dortevia.fbdata.general.BiScriptSearch;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.json.FishbowlJsonMapper;
import com.dortevia.scripts.BiScriptVersion;
import com.dortevia.sdk.constants.bi.AccessLevelConst;
import com.dortevia.sdk.constants.bi.BiScriptTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;

@Service
public class LogicBiScript extends ImplController {
    /**
     * Compiled once from the type-constant regex. replaceScriptIncludes and addToList split each
     * match on single spaces, reading the second word as the script type and the third as the
     * script name.
     */
    private static final Pattern INCLUDE_PATTERN = Pattern.compile(BiScriptTypeConst.getRegex());

    @FbTransactional
    public void verifyFbDefaults() {
        FishbowlJsonMapper mapper = new FishbowlJsonMapper();
        for (BiScriptVersion scriptVersion : BiScriptVersion.values()) {
            List<BiScriptFpo> existingScriptList = getBiScriptRepository().findAllByFbName(scriptVersion.getFbName());
            // Only the first stored script's version is checked; if it matches, the whole set is
            // skipped even when other members differ.
            if (Util.isEmpty(existingScriptList) || existingScriptList.get(0).getFbVersion() != scriptVersion.getFbVersion()) {
                try {
                    String jsonData;
                    // Try-with-resources closes the stream even when reading fails. An IOException
                    // is logged below and the loop moves on to the next version.
                    try (InputStream stream = scriptVersion.getScriptInputStream()) {
                        jsonData = IOUtils.toString(stream, Util.CHARSET_UTF8);
                    }
                    List<BiScriptFpo> scriptList = mapper.readValue(jsonData, mapper.getTypeFactory().constructCollectionType(List.class, BiScriptFpo.class));

                    for (BiScriptFpo biScriptFpo : scriptList) {
                        // Bundled scripts are matched to stored ones by typeId within the same
                        // fbName, not by name.
                        BiScriptFpo existingScriptFpo = findExistingScript(existingScriptList, biScriptFpo.getTypeId());
                        BiReportFpo biReportFpo = null;
                        if (existingScriptFpo == null) {
                            // A new script has "(FB) " prepended until its name is unique for its
                            // type. PAGE scripts are also published and given a report built from
                            // the script.
                            existingScriptFpo = checkNameIsUnique(biScriptFpo);
                            if (existingScriptFpo.getType() == BiScriptTypeConst.PAGE) {
                                existingScriptFpo.setPublished(true);
                                biReportFpo = new BiReportFpo(existingScriptFpo);
                            }
                        } else if (existingScriptFpo.getFbVersion() != scriptVersion.getFbVersion()) {
                            // For an outdated stored script, only the data is replaced, so the
                            // stored name, description and flags are kept.
                            existingScriptFpo.setData(biScriptFpo.getData());
                        } else {
                            // Already at this version: nothing to save.
                            continue;
                        }
                        existingScriptFpo.setFbVersion(scriptVersion.getFbVersion());
                        existingScriptFpo.setFbName(scriptVersion.getFbName());
                        // The script is saved first so its generated id can be set on the report
                        // below.
                        existingScriptFpo = getBiScriptRepository().save(existingScriptFpo);

                        if (biReportFpo != null) {
                            biReportFpo.setBiScriptId(existingScriptFpo.getId());
                            biReportFpo = getBiReportRepository().save(biReportFpo);
                            for (String accessName : biScriptFpo.getDefaultAccessList()) {
                                // Each default entry has the form GroupName-AccessLevel. The first
                                // part is looked up as a user group, and groups that are not found
                                // get no access row.
                                String[] accessSplit = accessName.split("-"); // GroupName-AccessLevel
                                UserGroupFpo userGroup = getUserGroupRepository().findByName(accessSplit[0]);
                                if (userGroup != null) {
                                    BiReportAccessFpo accessFpo = new BiReportAccessFpo();
                                    accessFpo.setUserGroup(userGroup);
                                    accessFpo.setBiReport(biReportFpo);
                                    accessFpo.setAccessLevel(AccessLevelConst.getConst(accessSplit[1]));
                                    getBiReportAccessRepository().save(accessFpo);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // The log message names the version number of the set that failed to load.
                    String message = "Unable to load script: " + scriptVersion.getFbVersion() + "\n" + e.getMessage();
                    FBLogger.error(message, e);
                }
            }
        }
    }

    @FbTransactional
    public BiScriptFpo saveBiScript(BiScriptFpo biScriptFpo, List<BiReportAccessFpo> accessList) {
        // The name must be unique for the script's type among scripts other than this id;
        // otherwise a DUPLICATE_VALUE error naming the field and value is thrown.
        if (!getBiScriptRepository().isNameUnique(biScriptFpo.getId(), biScriptFpo.getName(), biScriptFpo.getType())) {
            throw new ExceptionMainFree(CodeObjectConst.BI_SCRIPT, CodeErrorConst.DUPLICATE_VALUE, new Object[]{"name", biScriptFpo.getName()});
        }
        BiScriptFpo existingScriptFpo = getBiScriptRepository().findById(biScriptFpo.getId());
        // The incoming data must be non-null because equals is called on it. The fork below
        // happens only when the stored script came from a bundle and its data was edited.
        if (existingScriptFpo != null && !Util.isEmpty(existingScriptFpo.getFbName()) && !biScriptFpo.getData().equals(existingScriptFpo.getData())) {
            existingScriptFpo.setActive(false);
            // The stored row still holds the name, so checkNameIsUnique prefixes it with "(FB) ",
            // which leaves the plain name for the edited copy.
            checkNameIsUnique(existingScriptFpo);
            getBiScriptRepository().save(existingScriptFpo);
            // Resetting the id to -1 and clearing the bundle fields makes the save below store the
            // edit as its own script instead of overwriting the deactivated one.
            biScriptFpo.setId(-1);
            biScriptFpo.setDateLastModified(null);
            biScriptFpo.setFbName(null);
            biScriptFpo.setFbVersion(null);
        }
        biScriptFpo = getBiScriptRepository().save(biScriptFpo);

        // Runs after the save so that a newly stored script already has its id for the report.
        saveBiReport(biScriptFpo, accessList);

        ServerCache.addCacheObject(CacheListType.BI_SCRIPT, new BiScriptSearch(biScriptFpo));
        return biScriptFpo;
    }

    @FbTransactional
    public void saveBiScript(List<BiScriptFpo> scriptList, boolean supportLoggedIn, boolean publish, List<BiReportAccessFpo> accessList) {
        List<BiScriptSearch> savedList = new ArrayList<>();
        for (BiScriptFpo biScriptFpo : scriptList) {
            BiScriptFpo existingScriptFpo = getBiScriptRepository().findByNameAndType(biScriptFpo.getName(), biScriptFpo.getType());
            // When supportLoggedIn is true, bundled scripts are never forked and are updated in
            // place.
            if (existingScriptFpo != null && !supportLoggedIn && !Util.isEmpty(existingScriptFpo.getFbName()) && !biScriptFpo.getData().equals(existingScriptFpo.getData())) {
                existingScriptFpo.setActive(false);
                checkNameIsUnique(existingScriptFpo);
                getBiScriptRepository().save(existingScriptFpo);
                biScriptFpo.setId(-1);
                biScriptFpo.setDateLastModified(null);
                biScriptFpo.setFbName(null);
                biScriptFpo.setFbVersion(null);
            } else if (existingScriptFpo != null) {
                // Copying the id, date and bundle fields makes the save update the existing row
                // and keep its bundle tracking.
                biScriptFpo.setId(existingScriptFpo.getId());
                biScriptFpo.setDateLastModified(existingScriptFpo.getDateLastModified());
                biScriptFpo.setFbName(existingScriptFpo.getFbName());
                biScriptFpo.setFbVersion(existingScriptFpo.getFbVersion());
            }
            biScriptFpo.setPublished(publish);
            biScriptFpo = getBiScriptRepository().save(biScriptFpo);

            saveBiReport(biScriptFpo, accessList);

            savedList.add(new BiScriptSearch(biScriptFpo));
        }
        // The cache is updated once with all saved entries after the loop.
        ServerCache.addCacheList(CacheListType.BI_SCRIPT, savedList);
    }

    /**
     * Only PAGE scripts have reports. A published script gets one report only if none exists yet,
     * and an unpublished one loses all its reports and their access rows.
     */
    private void saveBiReport(BiScriptFpo biScriptFpo, List<BiReportAccessFpo> accessList) {
        if (biScriptFpo.getType() != BiScriptTypeConst.PAGE) {
            return;
        }
        if (biScriptFpo.isPublished()) {
            List<BiReportFpo> biReportList = getBiReportRepository().findByBiScript(biScriptFpo.getId());
            if (!Util.isEmpty(biReportList)) {
                return;
            }
            BiReportFpo biReport = new BiReportFpo(biScriptFpo);
            // The report takes the script's name, made unique across reports by checkNameIsUnique.
            checkNameIsUnique(biReport);
            biReport = getBiReportRepository().save(biReport);
            saveBiReportAccess(biReport.getId(), accessList);
        } else {
            deleteAllReportsByScriptId(biScriptFpo.getId());
        }
    }

    @FbTransactional
    public BiReportFpo saveBiReportInfo(BiReportFpo biReport, List<BiReportAccessFpo> accessList) {

        saveBiReportAccess(biReport.getId(), accessList);

        // Reload the access list including every user group
        accessList = getBiReportAccessForReport(biReport.getId());

        // Only update name, widget flag and description
        BiReportFpo savedReport = getBiReportRepository().findById(biReport.getId());
        // The report must exist; findById is not null-checked. Fields other than name, widget flag
        // and description keep their stored values.
        savedReport.setName(biReport.getName());
        savedReport.setWidget(biReport.isWidget());

        savedReport.setDescription(biReport.getDescription());
        savedReport = getBiReportRepository().save(savedReport);
        // The merged access set is attached after the save, for the returned object.
        savedReport.setBiReportAccessSet(new HashSet<>(accessList));
        return savedReport;
    }

    // Delete all reports and their access by biScriptId
    private void deleteAllReportsByScriptId(int biScriptId) {
        // Access rows are removed before the reports they refer to.
        for (BiReportFpo biReportFpo : getBiReportRepository().findByBiScript(biScriptId)) {
            getBiReportAccessRepository().deleteByReport(biReportFpo.getId());
        }
        getBiReportRepository().deleteByBiScript(biScriptId);
    }

    /**
     * Appends or increments a numeric suffix until the name is free. Example: if "Sales" is taken
     * it becomes "Sales-1"; if that is also taken, "Sales-1" ends in hyphen-digits and is passed
     * to Util.incrementStr, then checked again.
     */
    private void checkNameIsUnique(BiReportFpo biReport) {
        boolean nameUnique = getBiReportRepository().isNameUnique(0, biReport.getName());
        if (!nameUnique) {
            if (!biReport.getName().matches(".*?(-\\d+)")) {
                biReport.setName(biReport.getName() + "-1");
            } else {
                biReport.setName(Util.incrementStr(biReport.getName()));
            }
            checkNameIsUnique(biReport);
        }
    }

    private BiScriptFpo checkNameIsUnique(BiScriptFpo biScriptFpo) {
        // Uniqueness is checked against all scripts of the type (id 0). Each clash adds another
        // prefix: "Orders" becomes "(FB) Orders", then "(FB) (FB) Orders". The same object is
        // returned, renamed in place.
        boolean nameUnique = getBiScriptRepository().isNameUnique(0, biScriptFpo.getName(), biScriptFpo.getType());
        if (!nameUnique) {
            biScriptFpo.setName("(FB) " + biScriptFpo.getName());
            checkNameIsUnique(biScriptFpo);
        }
        return biScriptFpo;
    }

    /**
     * Returns the first script with the given typeId, or null if none matches.
     */
    private BiScriptFpo findExistingScript(List<BiScriptFpo> existingScriptList, int scriptTypeId) {
        for (BiScriptFpo script : existingScriptList) {
            if (script.getTypeId() == scriptTypeId) {
                return script;
            }
        }
        return null;
    }

    /**
     * A non-null type checks script names of that type, and a null type checks report names
     * instead. Example: if "Copy of X" exists, it tries "Copy (2) of X", then "Copy (3) of X", and
     * so on.
     */
    private String createCopyName(String newName, BiScriptTypeConst type) {
        String name = "Copy of " + newName;
        int count = 2;
        if (type != null) {
            while (getBiScriptRepository().findByNameAndType(name, type) != null) {
                name = "Copy (" + count++ + ") of " + newName;
            }
        } else {
            while (getBiReportRepository().findByName(name) != null) {
                name = "Copy (" + count++ + ") of " + newName;
            }
        }
        return name;
    }

    @FbReadOnlyTransactional
    public String replaceScriptIncludes(BiScriptFpo biScriptFpo) {
        String data = biScriptFpo.getData();
        for (int i = 0; i < 3; i++) {
            Matcher matcher = INCLUDE_PATTERN.matcher(data);
            // Matches are collected before any replacement because replacing changes the string
            // the matcher reads.
            List<String> matchedList = new ArrayList<>();
            while (matcher.find()) {
                matchedList.add(matcher.group());
            }
            if (Util.isEmpty(matchedList)) {
                break;
            }
            for (String matchedGroup : matchedList) {
                String[] split = matchedGroup.split(" ");
                BiScriptTypeConst type = BiScriptTypeConst.getConst(split[1]);
                String name = split[2];

                BiScriptFpo includePage = getBiScriptRepository().findByNameAndType(name, type);
                if (includePage != null) {
                    // String.replace swaps every occurrence of the token, so a repeated token is
                    // resolved once.
                    data = data.replace(matchedGroup, includePage.getData());
                }
            }
        }
        return data;
    }

    @FbReadOnlyTransactional
    public void addToList(Set<BiScriptFpo> scriptList, Set<String> nameSet, BiScriptFpo biScriptFpo, int depth) {
        if (depth > 3) {
            return;
        }
        scriptList.add(biScriptFpo);
        String data = biScriptFpo.getData();
        Matcher matcher = INCLUDE_PATTERN.matcher(data);
        List<String> matchedList = new ArrayList<>();
        while (matcher.find()) {
            matchedList.add(matcher.group());
        }
        for (String matchedGroup : matchedList) {
            // nameSet holds upper-cased tokens already resolved, so each include is looked up once
            // per call tree regardless of letter case, and include cycles end.
            if (nameSet.contains(matchedGroup.toUpperCase(Locale.US))) {
                continue;
            }
            String[] split = matchedGroup.split(" ");
            BiScriptTypeConst type = BiScriptTypeConst.getConst(split[1]);
            String name = split[2];

            BiScriptFpo includePage = getBiScriptRepository().findByNameAndType(name, type);
            if (includePage != null) {
                nameSet.add(matchedGroup.toUpperCase(Locale.US));
                scriptList.add(includePage);
                addToList(scriptList, nameSet, includePage, depth + 1);
            }
        }
    }

    @FbTransactional
    public BiScriptFpo cloneBiScript(BiScriptFpo biScriptFpo) {
        BiScriptFpo biScriptCopy = biScriptFpo.clone();
        biScriptCopy.setName(createCopyName(biScriptCopy.getName(), biScriptCopy.getType()));
        biScriptCopy.setPublished(false);
        biScriptCopy = getBiScriptRepository().save(biScriptCopy);
        ServerCache.addCacheObject(CacheListType.BI_SCRIPT, new BiScriptSearch(biScriptCopy));
        return biScriptCopy;
    }

    @FbTransactional
    public BiReportFpo cloneBiReport(int biReportId) {
        // The report must exist. Its access rows are copied and pointed at the new report so the
        // copy grants the same access.
        BiReportFpo biReport = getBiReportRepository().findById(biReportId);
        BiReportFpo biReportCopy = biReport.clone();
        biReportCopy.setName(createCopyName(biReportCopy.getName(), null));
        biReportCopy = getBiReportRepository().save(biReportCopy);

        List<BiReportAccessFpo> accessRightList = getBiReportAccessRepository().findAllByReport(biReport.getId());
        for (BiReportAccessFpo accessFpo : accessRightList) {
            BiReportAccessFpo accessCopy = new BiReportAccessFpo(accessFpo);
            accessCopy.setBiReport(biReportCopy);
            getBiReportAccessRepository().save(accessCopy);
        }
        return biReportCopy;
    }

    @FbTransactional
    public void saveBiReportData(int biReportId, String data) {
        BiReportFpo biReport = getBiReportRepository().findById(biReportId);
        biReport.setData(data);
        getBiReportRepository().save(biReport);
    }

    @FbReadOnlyTransactional
    public List<BiReportAccessFpo> getBiReportAccessForReport(int biReportId) {
        List<BiReportAccessFpo> reportAccessList = getBiReportAccessRepository().findAllByReport(biReportId);

        Map<Integer, BiReportAccessFpo> userGroupIdMap = new HashMap<>();
        for (BiReportAccessFpo accessFpo : reportAccessList) {
            userGroupIdMap.put(accessFpo.getUserGroupId(), accessFpo);
        }

        long count = -1;
        List<UserGroupFpo> userGroupList = getUserGroupRepository().findAll();
        for (UserGroupFpo userGroupFpo : userGroupList) {
            if (!userGroupIdMap.containsKey(userGroupFpo.getId())) {
                BiReportAccessFpo accessFpo = new BiReportAccessFpo();
                accessFpo.setLongId(count--);
                accessFpo.setUserGroup(userGroupFpo);
                reportAccessList.add(accessFpo);
            } else {
                BiReportAccessFpo accessFpo = userGroupIdMap.get(userGroupFpo.getId());
                if (accessFpo.getUserGroup() == null) {
                    accessFpo.setUserGroup(userGroupFpo);
                }
            }
        }
        return reportAccessList;
    }

    @FbReadOnlyTransactional
    public List<BiReportAccessFpo> getBiReportForUserGroup(int userGroupId) {
        List<BiReportAccessFpo> reportAccessList = getBiReportAccessRepository().findAllByGroup(userGroupId);

        Map<Integer, BiReportAccessFpo> biReportIdMap = new HashMap<>();
        for (BiReportAccessFpo accessFpo : reportAccessList) {
            biReportIdMap.put(accessFpo.getBiReportId(), accessFpo);
        }

        long count = -1;
        List<BiReportFpo> biReportList = getBiReportRepository().getReportSearch(null, null, null, 0, 0, 0).getResultList();
        for (BiReportFpo biReportFpo : biReportList) {
            if (!biReportIdMap.containsKey(biReportFpo.getId())) {
                BiReportAccessFpo accessFpo = new BiReportAccessFpo();
                accessFpo.setLongId(count--);
                accessFpo.setBiReport(biReportFpo);
                reportAccessList.add(accessFpo);
            } else {
                BiReportAccessFpo accessFpo = biReportIdMap.get(biReportFpo.getId());
                if (accessFpo.getBiReport() == null) {
                    accessFpo.setBiReport(biReportFpo);
                }
            }
        }
        return reportAccessList;
    }

    private void saveBiReportAccess(int biReportId, List<BiReportAccessFpo> accessList) {
        for (BiReportAccessFpo accessFpo : accessList) {
            // Only rows with a positive id are deleted when set to NONE. Placeholders left at NONE
            // are ignored, and any other level is saved, including new placeholder rows.
            if (accessFpo.getLongId() > 0 && accessFpo.getAccessLevel() == AccessLevelConst.NONE) {
                getBiReportAccessRepository().delete(accessFpo);
            } else if (accessFpo.getAccessLevel() != AccessLevelConst.NONE) {
                accessFpo.setBiReportId(biReportId);
                // After the report id is set, the group and report objects are cleared before
                // saving.
                accessFpo.setUserGroup(null);
                accessFpo.setBiReport(null);
                getBiReportAccessRepository().save(accessFpo);
            }
        }
    }

    @FbTransactional
    public void saveUserGroupAccess(int userGroupId, List<BiReportAccessFpo> accessList) {
        for (BiReportAccessFpo accessFpo : accessList) {
            // Same rule as saveBiReportAccess, but rows are bound to the user group instead of a
            // report.
            if (accessFpo.getLongId() > 0 && accessFpo.getAccessLevel() == AccessLevelConst.NONE) {
                getBiReportAccessRepository().delete(accessFpo);
            } else if (accessFpo.getAccessLevel() != AccessLevelConst.NONE) {
                accessFpo.setUserGroupId(userGroupId);
                accessFpo.setUserGroup(null);
                accessFpo.setBiReport(null);
                getBiReportAccessRepository().save(accessFpo);
            }
        }
    }

    @FbTransactional
    public void saveBiReportParameters(int biReportId, Map<String, String> parameters) {
        BiReportFpo report = getBiReportRepository().findById(biReportId);
        // The whole parameter map is replaced, not merged; the report must exist.
        report.setParams(parameters);
        getBiReportRepository().save(report);
    }

    // **************** Service Forwarding Methods ****************

    @FbReadOnlyTransactional
    public List<BiScriptSearch> getSearchList(String name, String description, BiScriptTypeConst type, String code, String note, Boolean active) {
        return getBiScriptRepository().getSearchList(name, description, type, code, note, active);
    }

    @FbReadOnlyTransactional
    public BiScriptFpo getBiScript(int scriptId) {
        return getBiScriptRepository().findById(scriptId);
    }

    @FbReadOnlyTransactional
    public BiReportFpo getBiReport(int reportId) {
        return getBiReportRepository().findById(reportId);
    }

    @FbReadOnlyTransactional
    public List<AuditRecord> getAuditList(int scriptId) {
        // Returns the audit history recorded for the BiScriptFpo with this id.
        return getAuditRepository().findAllById(BiScriptFpo.class, scriptId);
    }

    @FbTransactional
    public void deleteBiScript(int scriptId) {
        // Reports and access rows go first, then the script, then its cache entry.
        deleteAllReportsByScriptId(scriptId);
        getBiScriptRepository().delete(scriptId);
        ServerCache.removeCacheObject(CacheListType.BI_SCRIPT, scriptId);
    }

    @FbReadOnlyTransactional
    public List<BiScriptFpo> findAll() {
        return getBiScriptRepository().findAll();
    }

    @FbReadOnlyTransactional
    public SearchResultsTransformer<BiReportFpo> getReportSearch(String name, String description, Boolean gadgetFlag, int start, int count) {
        // Adds the current user's id to the search arguments.
        return getBiReportRepository().getReportSearch(name, description, gadgetFlag, start, count, getUserID());

    }

    @FbTransactional
    public void deleteBiReport(BiReportFpo biReport) throws FBException {
        // A script's only remaining report cannot be deleted here. Unpublishing the script removes
        // it through saveBiReport instead.
        long reportCount = getBiReportRepository().countByBiScriptId(biReport.getBiScriptId());
        if (reportCount == 1) {
            throw new FBException("To remove this report, go to BI Scripts and unpublish.");
        }
        getBiReportAccessRepository().deleteByReport(biReport.getId());
        getBiReportRepository().delete(biReport);
    }
}
