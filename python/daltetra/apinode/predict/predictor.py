"""Base classes of the model in a custom Python prediction endpoint's code.py.

code.py defines one class deriving from ClassificationPredictor or RegressionPredictor; the kernel
builds it with the path of the endpoint's managed folder (None without one) and calls predict with
the rows to score.
"""


class ClassificationPredictor(object):

    def __init__(self, data_folder=None):
        self.data_folder = data_folder

    def predict(self, features_df):
        """Returns (predictions, probas): one label per row, and None or a DataFrame with one
        column of probabilities per class."""
        raise NotImplementedError()


class RegressionPredictor(object):

    def __init__(self, data_folder=None):
        self.data_folder = data_folder

    def predict(self, features_df):
        """Returns one number per row."""
        raise NotImplementedError()
