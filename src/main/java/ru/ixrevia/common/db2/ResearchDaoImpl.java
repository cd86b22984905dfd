package ru.ixrevia.common.db2;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import app.logging.Logger;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.common.model.UserProfile;

/**
 * DAO for research rows; besides the table itself it keeps the LanlavikFile rows of each
 * research in step on add and delete.
 */
public class ResearchDaoImpl extends BaseDaoImpl<Research, Integer> implements ResearchDao {
	private final DatabaseHelper databaseHelper;

	public ResearchDaoImpl(DatabaseHelper helper) throws SQLException {
		super(helper.getConnectionSource(), Research.class);
		this.databaseHelper = helper;
	}

	/**
	 * Замінює кожне дослідження на його варіант від фабрики дослідів.
	 *
	 * @param researches Результат читання БД
	 * @return Ті самі дослідження, тільки кастомайзнені.
	 */
	private List<Research> mapResearchList(List<Research> researches) {
		Research tmpRes;
		// Replaces entries in place, so the list passed in must be mutable; the returned list is
		// the same object.
		for (int i = 0; i < researches.size(); i++) {
			tmpRes = researches.get(i);
			researches.set(i, ResearchFactory.getInstance().copy(tmpRes));
		}
		return researches;
	}

	/**
	 * Returns an empty list on database error rather than throwing. A null profile drops the
	 * profile filter and returns researches of every profile.
	 */
	@Override
	public List<Research> findResearchSince(long sinceMillis, UserProfile targetProfile) {
		try {
			QueryBuilder<Research, Integer> queryBuilder = queryBuilder();
			Where<Research, Integer> where = queryBuilder.where();
			where = targetProfile == null
					? where.ge("start_time", sinceMillis)
					: where.eq("profile", targetProfile).and().ge("start_time", sinceMillis);
			return mapResearchList(where.query());
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.toString(), e);
			Logger.logException(e);
			return Collections.emptyList();
		}
	}

	/**
	 * Highest id is treated as latest, not the latest start_time; returns null on an empty table.
	 */
	@Override
	public Research findLatest() throws SQLException {
		QueryBuilder<Research, Integer> queryBuilder = queryBuilder();
		queryBuilder.orderBy("id", false);
		return queryBuilder.queryForFirst();
	}

	/**
	 * Lowest id among rows with no measurement id but with a stored config; null when none match.
	 */
	@Override
	public Research findEarliest() throws SQLException {
		QueryBuilder<Research, Integer> queryBuilder = queryBuilder();
		queryBuilder.orderBy("id", true);
		queryBuilder.where().isNull("measurement_id").and().isNotNull("researchConfig");
		return queryBuilder.queryForFirst();
	}

	/**
	 * Inner join with the file table, so researches without any LanlavikFile row are left out,
	 * and a research with several files can appear once per file. Results are not passed through
	 * the factory, unlike findResearchSince.
	 */
	@Override
	public List<Research> findAll() {
		try {
			QueryBuilder<LanlavikFile, Integer> fileQuery = databaseHelper.daoFor(LanlavikFile.class).queryBuilder();
			QueryBuilder<Research, Integer> queryBuilder = queryBuilder().join(fileQuery);
			queryBuilder.orderBy("id", true);
			return queryBuilder.query();
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.toString(), e);
			Logger.logException(e);
			return Collections.emptyList();
		}
	}

	public Research queryById(int id) throws SQLException {
		return queryForId(id);
	}

	/**
	 * Reloads the row first so the change applies to the current stored state, not a stale copy;
	 * synchronized so two updates on this DAO cannot interleave between refresh and write. Errors
	 * are logged and swallowed, so the caller cannot tell whether the write happened.
	 */
	@Override
	public synchronized void updateResearch(Research r, Updatable u) {
		try {
			this.refresh(r);
			u.update(r);
			this.update(r);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.toString(), e);
			Logger.logException(e);
		}
	}

	/**
	 * Wraps SQLException as unchecked. A missing id gives null from queryById, which is then
	 * handed to the factory copy.
	 */
	@Override
	public Research get(int id) {
		try {
			return ResearchFactory.getInstance().copy(queryById(id));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Добавляет дослідження (оновлює існуючий) вместе с записями о его файлах, без видалення файлів.
	 */
	@Override
	public synchronized void addResearch(Research research) {
		try {
			this.createOrUpdate(research);
			Dao<LanlavikFile, Integer> lanlavikDao = databaseHelper.getDao(LanlavikFile.class);
			for (LanlavikFile c : (List<LanlavikFile>) research.getFiles()) {
				lanlavikDao.createOrUpdate(c);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Удаляет из БД записи о файлах дослідження и само дослідження.
	 */
	@Override
	public void deleteResearch(Research r) {
		try {
			databaseHelper.daoFor(LanlavikFile.class).delete(r.getFiles());
			this.delete(r);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.getMessage(), e);
			Logger.logException(e);
		}
	}

	/**
	 * Stores the research row, creating it when it has no id yet. Errors are logged and swallowed.
	 */
	@Override
	public synchronized void saveResearch(Research research) {
		try {
			this.createOrUpdate(research);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.getMessage(), e);
			Logger.logException(e);
		}
	}

	@Override
	public void addFile(LanlavikFile lanlavikFile) {
		try {
			databaseHelper.daoFor(LanlavikFile.class).createOrUpdate(lanlavikFile);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.getMessage(), e);
			Logger.logException(e);
		}
	}

	/**
	 * The disk files go first and are gone even if the row delete then fails.
	 */
	public void deleteFile(LanlavikFile file) {
		file.deleteFromDisk();
		try {
			databaseHelper.daoFor(LanlavikFile.class).delete(file);
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.getMessage(), e);
			Logger.logException(e);
		}
	}

	/**
	 * Удаляет файлы дослідження с диска и записи о них из БД.
	 */
	@Override
	public void deleteFiles(Research research) {
		for (LanlavikFile file : (List<LanlavikFile>) research.getFiles()) {
			deleteFile(file);
		}
	}

	/**
	 * Count is narrowed from long to int; errors report 0.
	 */
	@Override
	public int count() {
		try {
			return (int) queryBuilder().countOf();
		} catch (SQLException e) {
			Log.e("DatabaseHelper", e.toString(), e);
			Logger.logException(e);
			return 0;
		}
	}

}
