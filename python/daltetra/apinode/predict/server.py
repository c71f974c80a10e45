"""Scores a standard model (regression, classification, clustering, causal, time series forecast)
over the kernel link.

The first request {"modelFolder", "outputExplanations", "computePropensity"} loads the model folder
and answers {"ok", "reason"}. The folder holds:
- model.pkl: the pickled estimator (predict, and predict_proba for classifications);
- params.json: {"predictionType": "REGRESSION" | "BINARY_CLASSIFICATION" | "MULTICLASS" |
  "CLUSTERING" | "CAUSAL_REGRESSION" | "CAUSAL_BINARY_CLASSIFICATION" | "TIMESERIES_FORECAST",
  "features": [{"name", "type": "NUMERIC" | "CATEGORY"}] (the estimator's input columns, in order),
  "classes": [the label of each predict_proba column],
  causal: "treatmentVariable" (a feature, set to 1 and to 0: the effect is the difference),
  forecast: "timeVariable", "timeseriesIdentifiers": [...], "targetVariable", "predictionLength"
  (the horizon), "frequency" (a pandas offset alias), "lags" (the estimator predicts the next value
  from the last "lags" values, oldest first)};
- propensity.pkl (causal, when computePropensity): a classifier of the treatment from the other
  features, whose predict_proba column 1 is the propensity;
- background.csv (for explanations): rows of features the explanations compare against.

Each later request {"records": {column: [string or null, ...]}, "explanations": {"enabled",
"method": "ICE" | "SHAPLEY", "nExplanations", "nMonteCarloSteps"}} answers the lists of an
InternalPredictionResponse: one item per record row, or one per time series for a forecast.
"""

import json
import os
import pickle
import time

import numpy as np
import pandas as pd

from daltetra import link
from daltetra.apinode.predict.base import PredictionKernel, describe

CLASSIFICATIONS = ("BINARY_CLASSIFICATION", "MULTICLASS")


def _load_pickle(path):
    with open(path, "rb") as f:
        return pickle.load(f)


class ModelServer(PredictionKernel):

    def start(self, request):
        folder = request["modelFolder"]
        try:
            with open(os.path.join(folder, "params.json")) as f:
                self.params = json.load(f)
            self.type = self.params["predictionType"]
            self.features = self.params.get("features", [])
            self.propensity = None
            if request.get("computePropensity") and self.type.startswith("CAUSAL_"):
                self.propensity = _load_pickle(os.path.join(folder, "propensity.pkl"))
            self.folder = folder
            self.background = None
            if request.get("outputExplanations"):
                self.load_background()
            self.model = _load_pickle(os.path.join(folder, "model.pkl"))
        except Exception as e:
            return {"ok": False, "reason": "Failed to load model from %s: %s" % (folder, describe(e))}
        return {"ok": True}

    def load_background(self):
        self.background = self.cast(pd.read_csv(os.path.join(self.folder, "background.csv"), dtype=str))

    def cast(self, records):
        """The feature columns of the records, typed, in the estimator's order."""
        records = pd.DataFrame(records, dtype=object)
        df = pd.DataFrame(index=records.index)
        for feature in self.features:
            values = records.get(feature["name"], pd.Series(None, index=records.index, dtype=object))
            if feature.get("type", "NUMERIC") == "NUMERIC":
                df[feature["name"]] = pd.to_numeric(values, errors="coerce").astype(float)
            else:
                df[feature["name"]] = values
        return df

    def predict(self, request):
        records = request["records"]
        before = time.perf_counter()
        scorers = None
        if self.type == "TIMESERIES_FORECAST":
            key, items = "timeseriesForecasting", self.forecast(pd.DataFrame(records))
        else:
            X = self.cast(records)
            if self.type == "REGRESSION":
                key, items = "regression", [{"prediction": float(p)} for p in self.model.predict(X)]
                scorers = [self.model.predict] * len(items)
            elif self.type in CLASSIFICATIONS:
                classes = [str(c) for c in self.params.get("classes") or self.model.classes_]
                key, items, scorers = "classification", [], []
                for row in self.model.predict_proba(X):
                    best = int(np.argmax(row))
                    items.append({"prediction": classes[best], "probas": dict(zip(classes, map(float, row)))})
                    scorers.append(lambda df, best=best: self.model.predict_proba(df)[:, best])
            elif self.type == "CLUSTERING":
                key, items = "clustering", [{"cluster": "cluster_%d" % c} for c in self.model.predict(X)]
            elif self.type.startswith("CAUSAL_"):
                key, items = "causalPrediction", self.causal(X)
            else:
                raise ValueError("Unsupported prediction type %s" % self.type)
        ret = {key: items, "execTimeUS": int((time.perf_counter() - before) * 1e6)}

        explanations = request.get("explanations") or {}
        if scorers is not None and explanations.get("enabled"):
            if self.background is None:
                self.load_background()
            before = time.perf_counter()
            method = explanations.get("method") or "ICE"
            n = explanations.get("nExplanations") or 3
            steps = explanations.get("nMonteCarloSteps") or 100
            for i, item in enumerate(items):
                item["explanations"] = self.explain(X.iloc[[i]], scorers[i], method, n, steps)
            ret["explanationsTimeUS"] = int((time.perf_counter() - before) * 1e6)
        return ret

    def causal(self, X):
        treatment = self.params["treatmentVariable"]
        outcome = (lambda df: self.model.predict_proba(df)[:, 1]) if self.type == "CAUSAL_BINARY_CLASSIFICATION" else self.model.predict
        effects = outcome(X.assign(**{treatment: 1.0})) - outcome(X.assign(**{treatment: 0.0}))
        items = [{"prediction": float(e)} for e in effects]
        if self.propensity is not None:
            for item, p in zip(items, self.propensity.predict_proba(X.drop(columns=[treatment]))[:, 1]):
                item["propensity"] = float(p)
        return items

    def explain(self, x, score, method, n, steps):
        """The n strongest contributions of the features to score(x), against the background."""
        names = list(x.columns)
        bg = self.background
        if method == "SHAPLEY":
            # Monte Carlo Shapley values: walks from a random background row to x, one feature at a
            # time in a random order; each step's change of the score is that feature's part.
            rng = np.random.default_rng(0)
            xv, bgv = x.to_numpy(dtype=object)[0], bg.to_numpy(dtype=object)
            orders = [rng.permutation(len(names)) for _ in range(steps)]
            walk = []
            for order in orders:
                mask = np.tril(np.ones((len(names) + 1, len(names)), dtype=bool), -1)[:, np.argsort(order)]
                walk.append(np.where(mask, xv, bgv[rng.integers(len(bgv))]))
            states = pd.DataFrame(np.vstack(walk), columns=names).astype(x.dtypes.to_dict())
            deltas = np.diff(np.asarray(score(states), dtype=float).reshape(steps, len(names) + 1), axis=1)
            contributions = np.zeros(len(names))
            for order, delta in zip(orders, deltas):
                contributions[order] += delta
            contributions /= steps
        else:
            # ICE: the score of x less its mean when one feature takes the background's values.
            variants = []
            for name in names:
                v = pd.concat([x] * len(bg), ignore_index=True)
                v[name] = bg[name].values
                variants.append(v)
            means = np.asarray(score(pd.concat(variants, ignore_index=True)), dtype=float).reshape(len(names), len(bg)).mean(axis=1)
            contributions = float(score(x)[0]) - means
        strongest = np.argsort(-np.abs(contributions), kind="stable")[:n]
        return {names[j]: float(contributions[j]) for j in strongest}

    def forecast(self, df):
        p = self.params
        time_col, target, ids = p["timeVariable"], p["targetVariable"], p.get("timeseriesIdentifiers") or []
        lags, horizon = int(p.get("lags", 1)), int(p["predictionLength"])
        df[time_col] = pd.to_datetime(df[time_col])
        df[target] = pd.to_numeric(df[target], errors="coerce")
        groups = df.groupby(ids if len(ids) > 1 else ids[0], sort=False) if ids else [((), df)]
        items = []
        for key, series in groups:
            series = series.sort_values(time_col)
            history = list(series[target].astype(float))
            forecast = []
            for _ in range(horizon):
                forecast.append(float(self.model.predict(np.array([history[-lags:]]))[0]))
                history.append(forecast[-1])
            timestamps = pd.date_range(series[time_col].iloc[-1], periods=horizon + 1, freq=p.get("frequency", "D"))[1:]
            key = key if isinstance(key, tuple) else (key,)
            items.append({"timeseriesIdentifier": dict(zip(ids, key)),
                          "timestamps": [t.isoformat() for t in timestamps],
                          "forecast": forecast})
        return items


if __name__ == "__main__":
    link.serve(ModelServer().handle)
